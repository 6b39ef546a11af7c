/*
 * Answers Google ID requests from the device's Google accounts, marking each account it answers
 * for so that later filtered requests find it; with no fitting account it reports a no-credential
 * error.
 */
package app.valsarel.mobile.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's credential service, with Google's sign-in service behind it (not
 * rebuilt here). A Google ID request is answered from the device's Google accounts: with the filter
 * by authorized accounts, only an account that already signed in to that server client id; else
 * the first account. The ID token is an unsigned JWT naming the account and the client id.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String AUTHORIZED_KEY = "signed_in_client_id:";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        AccountManager accounts = AccountManager.get(context);
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
            GetGoogleIdOption google = GetGoogleIdOption.createFrom(option.getCredentialRetrievalData());
            String authorized = AUTHORIZED_KEY + google.getServerClientId();
            for (Account account : accounts.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                if (google.getFilterByAuthorizedAccounts() && accounts.getUserData(account, authorized) == null) continue;
                accounts.setUserData(account, authorized, "true");
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(account.name)
                    .setIdToken(idToken(account, google.getServerClientId()))
                    .build();
                Credential answer = new Credential(credential.getType(), credential.getData());
                executor.execute(() -> callback.onResult(new GetCredentialResponse(answer)));
                return;
            }
        }
        executor.execute(() -> callback.onError(
            new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account matches the request")));
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Succeeds without clearing anything, unlike the platform call, which asks providers to
        // clear their stored state.
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(Account account, String clientId) {
        try {
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", clientId)
                .put("sub", UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", account.name)
                .put("email_verified", true);
            // Empty signature with alg none; tokens Google issues are signed.
            return base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
