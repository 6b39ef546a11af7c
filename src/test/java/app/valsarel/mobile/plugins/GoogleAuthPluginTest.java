/*
 * Tests the GoogleAuth plugin through the same bridge calls the web app makes, with the device's
 * accounts set on the shadow AccountManager. Each test starts its own activity. The number of
 * fallbacks to the full account picker is counted from the plugin's log lines under its tag, so a
 * test can tell which sign-in took that path.
 */
package app.valsarel.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import app.valsarel.mobile.MainActivity;
import app.valsarel.mobile.WebApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthPluginTest {

    /**
     * Must match the plugin's log message exactly, otherwise fallbacks() counts zero.
     */
    private static final String FALLBACK = "No authorized account, retrying with full account picker";

    private MainActivity activity;

    @Before
    public void start() {
        activity = WebApp.start().get();
    }

    @Test
    public void signInFallsBackToThePickerOnceThenUsesTheAuthorizedAccount() throws Exception {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ana@example.com", "com.google"));

        WebApp.call(activity, "1", "GoogleAuth", "signIn", "{}");
        JSONObject first = WebApp.answer(activity, "1");
        assertTrue(first.getBoolean("success"));
        JSONObject user = first.getJSONObject("data");
        assertEquals("ana@example.com", user.getString("email"));
        // The id token has three dot-separated parts. The middle one is URL-safe Base64 JSON whose
        // aud claim must equal the default_web_client_id string resource.
        String payload = user.getString("idToken").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(activity.getString(app.valsarel.mobile.R.string.default_web_client_id), claims.getString("aud"));
        // Without a previously authorized account, the first sign-in logs the fallback once.
        assertEquals(1, fallbacks());

        WebApp.call(activity, "2", "GoogleAuth", "signIn", "{}");
        assertEquals("ana@example.com", WebApp.answer(activity, "2").getJSONObject("data").getString("email"));
        // ShadowLog keeps the whole test's log, so a count still at 1 shows that the second
        // sign-in skipped the picker.
        assertEquals(1, fallbacks());
    }

    @Test
    public void signInWithoutAccountsRejectsNoCredential() throws Exception {
        // With no accounts on the shadow AccountManager, the call must be rejected with code
        // NO_CREDENTIAL.
        WebApp.call(activity, "3", "GoogleAuth", "signIn", "{}");
        JSONObject answer = WebApp.answer(activity, "3");
        assertFalse(answer.getBoolean("success"));
        assertEquals("NO_CREDENTIAL", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void signOutResolves() throws Exception {
        WebApp.call(activity, "4", "GoogleAuth", "signOut", "{}");
        assertTrue(WebApp.answer(activity, "4").getBoolean("success"));
    }

    private static long fallbacks() {
        return ShadowLog.getLogsForTag("GoogleAuthPlugin").stream().filter(log -> FALLBACK.equals(log.msg)).count();
    }
}
