/*
 * Tests MainActivity under Robolectric. Each test starts the activity through WebApp.start, which
 * fixes the WebView package and the default user agent, then inspects the WebView that the
 * Capacitor bridge holds, using its shadow. The error tests take the WebViewClient the activity
 * installed and call its callbacks directly with hand-built requests, errors and responses. They
 * then drain the main looper before reading the last loaded URL. The resume test drives the
 * ActivityController through pause and resume while moving the Robolectric system clock between
 * them.
 */
package app.valsarel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The first URL the activity must load; every error page address below carries it
     * percent-encoded in its url parameter.
     */
    private static final String PAGE = "https://backend.example/onboarding.php";
    /**
     * The one colour expected on the status bar, the navigation bar and the content background.
     */
    private static final int DARK = Color.parseColor("#0a0b10");

    @Test
    public void startOpensTheWebAppWithPluginsBarsAndSettings() {
        MainActivity activity = WebApp.start().get();
        assertNotNull(activity.getBridge().getPlugin("MdnsDiscovery"));
        assertNotNull(activity.getBridge().getPlugin("GoogleAuth"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));

        assertEquals(DARK, activity.getWindow().getStatusBarColor());
        assertEquals(DARK, activity.getWindow().getNavigationBarColor());
        View content = activity.findViewById(android.R.id.content);
        assertEquals(DARK, ((ColorDrawable) content.getBackground()).getColor());
        // Dispatching insets of 24 at the top and 48 at the bottom straight to the content view
        // checks that the activity turns system bar insets into padding on that view.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());

        WebView webView = WebApp.webView(activity);
        WebSettings settings = webView.getSettings();
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(100, settings.getTextZoom());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // WebApp.start made the default agent end its device part with "; wv)". After setup only
        // that token must be gone, so the device name is followed directly by ")".
        assertFalse(settings.getUserAgentString().contains("; wv"));
        assertTrue(settings.getUserAgentString().contains("Pixel 8)"));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedMainFrameLoadsOpenTheErrorPage() {
        MainActivity activity = WebApp.start().get();
        WebView webView = WebApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The expected address shows the parameter order kind, code, description, url, lang.
        // Values are form-encoded, so "::" becomes %3A%3A and spaces become "+". lang is en under
        // Robolectric's default English locale.
        client.onReceivedError(webView, request(PAGE, true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("file:///android_asset/error.html?kind=network&code=-2"
            + "&description=net%3A%3AERR_NAME_NOT_RESOLVED&url=https%3A%2F%2Fbackend.example%2Fonboarding.php&lang=en",
            loaded(webView));

        // A main-frame status of 503 is at or above 500, so it opens the error page with kind=http
        // and the reason phrase as the description.
        client.onReceivedHttpError(webView, request(PAGE, true), response(503, "Service Unavailable"));
        assertEquals("file:///android_asset/error.html?kind=http&code=503"
            + "&description=Service+Unavailable&url=https%3A%2F%2Fbackend.example%2Fonboarding.php&lang=en",
            loaded(webView));

        // A one-element array lets the anonymous handler record that cancel was called.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // SSL_UNTRUSTED has the value 3, which appears as code=3. The description is fixed text
        // rather than anything taken from the SslError, and the handler must be cancelled.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));
        assertTrue(cancelled[0]);
        assertEquals("file:///android_asset/error.html?kind=ssl&code=3"
            + "&description=SSL+certificate+error&url=https%3A%2F%2Fbackend.example%2Fonboarding.php&lang=en",
            loaded(webView));
    }

    @Test
    public void subresourceErrorsAndStatusesUnder500KeepThePage() {
        MainActivity activity = WebApp.start().get();
        WebView webView = WebApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Subresource failures must not replace the page, whatever the status, and neither may a
        // main-frame status below 500. The last load therefore stays PAGE.
        client.onReceivedError(webView, request(PAGE + "/logo.png", false), error(-2, "net::ERR_FAILED"));
        client.onReceivedHttpError(webView, request(PAGE + "/api", false), response(502, "Bad Gateway"));
        client.onReceivedHttpError(webView, request(PAGE, true), response(404, "Not Found"));
        assertEquals(PAGE, loaded(webView));
    }

    @Test
    public void resumeReloadsOnlyAfterThirtySeconds() {
        ActivityController<MainActivity> controller = WebApp.start();
        WebView webView = WebApp.webView(controller.get());
        // Setup already accounts for one reload, so the counts below are relative to it.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        controller.pause();
        // A 29-second gap must not reload while a 30-second gap must, so the threshold is 30
        // seconds inclusive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        controller.resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.resume();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    /**
     * Idles the main looper first so that a load posted to the main thread by a client callback is
     * reflected in the last loaded URL.
     */
    private static String loaded(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Only the URL and the main-frame flag vary. Every other field is a fixed GET without
     * redirect, gesture or headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /**
     * The body stream is null because the client only looks at the status and reason here.
     */
    private static WebResourceResponse response(int status, String reason) {
        return new WebResourceResponse("text/html", "utf-8", status, reason, Collections.emptyMap(), null);
    }
}
