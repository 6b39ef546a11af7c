/*
 * Exposes Google sign-in to the web layer through Capacitor, using the Android Credential Manager.
 * load creates the manager and reads the web client id once, and signIn refuses to run until both
 * are present. It first asks for accounts already authorized for this app and, if none exist,
 * repeats the request with the full account list. A successful response is checked to be a Google
 * ID token credential and turned into a JS object of token and profile fields, while errors map to
 * rejection codes. signOut clears the stored credential state and resolves even when that fails.
 */
package app.valsarel.mobile.plugins;

import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * GoogleAuthPlugin — Native Google Sign-In via Android Credential Manager.
 *
 * Requires default_web_client_id in the string resources. It is used as the
 * serverClientId of the Google ID option.
 */
@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {

    private static final String TAG = "GoogleAuthPlugin";

    /**
     * Both stay null if load fails or the resource is missing, and signIn checks them before any
     * request.
     */
    private CredentialManager credentialManager;
    private String webClientId;

    @Override
    public void load() {
        try {
            credentialManager = CredentialManager.create(getContext());

            // default_web_client_id is looked up by name in the string resources.
            int resId = getContext().getResources().getIdentifier(
                "default_web_client_id", "string", getContext().getPackageName()
            );
            // getIdentifier returns 0 when no such resource exists, which maps to null here.
            webClientId = (resId != 0) ? getContext().getString(resId) : null;

            if (webClientId == null || webClientId.isEmpty()) {
                Log.e(TAG, "default_web_client_id not found — check google-services.json");
            } else {
                // Only the first 12 characters go to the log, or fewer if the id is shorter.
                Log.i(TAG, "Credential Manager initialized (webClientId starts with: " +
                      webClientId.substring(0, Math.min(12, webClientId.length())) + "...)");
            }
        } catch (Exception e) {
            // If anything here throws, webClientId is still null, so signIn rejects later calls
            // instead of crashing.
            Log.e(TAG, "Failed to initialize Credential Manager", e);
        }
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        if (credentialManager == null || webClientId == null) {
            call.reject("Google Sign-In not initialized");
            return;
        }
        // The same PluginCall is carried through both phases and is settled exactly once, by
        // handleResponse or handleError.
        attemptSignIn(call, /* filterByAuthorized = */ true);
    }

    /**
     * Two-phase sign-in:
     *   Phase 1 (filterByAuthorized=true)  — only previously authorized accounts.
     *   Phase 2 (filterByAuthorized=false) — full account picker with autoSelect=false.
     */
    private void attemptSignIn(PluginCall call, boolean filterByAuthorized) {
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(filterByAuthorized)
            .setAutoSelectEnabled(false) // Never auto-select an account
            .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build();

        // Callbacks run on the main executor, so the handlers settle the call on the UI thread.
        // The CancellationSignal is never cancelled, so the request runs until the user or the
        // system ends it.
        credentialManager.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    handleResponse(call, response);
                }

                @Override
                public void onError(GetCredentialException e) {
                    // Phase 1 found no authorized account → fall back to full picker
                    if (filterByAuthorized && e instanceof NoCredentialException) {
                        Log.i(TAG, "No authorized account, retrying with full account picker");
                        // Only phase 1 retries, and only on NoCredentialException, so the
                        // recursion is at most one level deep; a cancel in phase 1 ends the
                        // attempt.
                        attemptSignIn(call, /* filterByAuthorized = */ false);
                        return;
                    }
                    handleError(call, e);
                }
            }
        );
    }

    private void handleResponse(PluginCall call, GetCredentialResponse response) {
        try {
            // Google ID tokens come back wrapped in a CustomCredential whose type string
            // identifies them; any other class or type is rejected with its name so the cause
            // shows on the web side.
            if (!(response.getCredential() instanceof CustomCredential)) {
                call.reject("Unexpected credential type: " +
                    response.getCredential().getClass().getName());
                return;
            }
            CustomCredential customCredential = (CustomCredential) response.getCredential();
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                call.reject("Unexpected custom credential type: " + customCredential.getType());
                return;
            }

            // createFrom parses the credential's Bundle; if it throws, the catch below rejects the
            // call.
            GoogleIdTokenCredential credential =
                GoogleIdTokenCredential.createFrom(customCredential.getData());

            JSObject result = new JSObject();
            result.put("idToken", credential.getIdToken());
            // getId carries the account's email address, hence the email key.
            result.put("email", credential.getId());
            result.put("displayName", credential.getDisplayName());
            result.put("photoUrl", credential.getProfilePictureUri() != null
                ? credential.getProfilePictureUri().toString() : null);
            result.put("givenName", credential.getGivenName());
            result.put("familyName", credential.getFamilyName());

            Log.i(TAG, "Sign-in success: " + credential.getId());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse Google ID token credential", e);
            call.reject("Sign-in handling failed: " + e.getMessage());
        }
    }

    private void handleError(PluginCall call, GetCredentialException e) {
        String type = e.getType();
        Log.e(TAG, "Sign-in failed: type=" + type + " msg=" + e.getMessage(), e);

        // Distinguish cancellation from real configuration errors
        if (e instanceof GetCredentialCancellationException) {
            // Cancellation and no-account cases get fixed codes the web side can branch on; a
            // NoCredentialException only arrives here from phase 2, since phase 1 retries on it.
            // Other errors use the exception's type as code, or UNKNOWN.
            call.reject("Sign-in cancelled", "SIGN_IN_CANCELLED");
        } else if (e instanceof NoCredentialException) {
            call.reject("No Google accounts available on this device", "NO_CREDENTIAL");
        } else {
            call.reject(
                e.getMessage() != null ? e.getMessage() : "Google Sign-In failed",
                type != null ? type : "UNKNOWN"
            );
        }
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        // Without a manager there is no state to clear, so sign-out still succeeds.
        if (credentialManager == null) {
            call.resolve();
            return;
        }
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        credentialManager.clearCredentialStateAsync(
            clearRequest,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override
                public void onResult(Void result) {
                    call.resolve();
                }

                @Override
                public void onError(ClearCredentialException e) {
                    // Don't fail sign-out
                    Log.w(TAG, "clearCredentialState error: " + e.getMessage(), e);
                    call.resolve();
                }
            }
        );
    }
}
