/*
 * Hosts the web app inside a Capacitor bridge activity. It registers two plugins before the bridge
 * starts, paints the window and content view dark, pads content by the system bar insets and tunes
 * the WebView settings. A replacement WebView client sends main-frame network failures, 5xx
 * responses and TLS errors to a bundled error page through showErrorPage, which passes the failure
 * details as query parameters. onPause records a timestamp that onResume reads to decide whether
 * to reload the page.
 */
package app.valsarel.mobile;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.valsarel.mobile.plugins.GoogleAuthPlugin;
import app.valsarel.mobile.plugins.MdnsDiscoveryPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URLEncoder;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Pauses shorter than this (30 seconds) keep the current page; longer ones make onResume
     * reload it.
     */
    private static final long RELOAD_THRESHOLD_MS = 30_000L;

    /**
     * Zero means no pause has happened yet, and onResume treats that as a reason to reload, so the
     * first resume after onCreate reloads the page.
     */
    private long pausedAt = 0;

    @Override
    public void onPause() {
        super.onPause();
        // This is wall-clock time, so a system clock change while paused shifts the gap that
        // onResume measures.
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate()
        registerPlugin(MdnsDiscoveryPlugin.class);
        registerPlugin(GoogleAuthPlugin.class);

        super.onCreate(savedInstanceState);

        // Match the dark theme background
        int darkColor = Color.parseColor("#0a0b10");
        getWindow().setStatusBarColor(darkColor);
        getWindow().setNavigationBarColor(darkColor);

        // Apply window insets so content doesn't overlap status/nav bars
        View view = findViewById(android.R.id.content);
        if (view != null) {
            view.setBackgroundColor(darkColor);

            // Padding is replaced, not added to, on each insets pass, so repeated dispatches do
            // not accumulate; returning CONSUMED stops child views from applying the same insets
            // again.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Configure WebView
        WebView webView = getBridge().getWebView();
        WebSettings settings = webView.getSettings();

        // Allow media playback without a user gesture
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Fix text zoom at 100%
        settings.setTextZoom(100);

        // Always load from the network, bypassing the cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Remove the "; wv" from User-Agent
        String ua = settings.getUserAgentString();
        if (ua != null && ua.contains("; wv")) {
            // replace removes every occurrence of the marker; an agent string without it is left
            // as the platform default.
            settings.setUserAgentString(ua.replace("; wv", ""));
        }

        // Override WebViewClient to detect errors and show the error page
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images or scripts are ignored, so one broken
                // asset does not swap out the whole page.
                if (request == null || !request.isForMainFrame()) return;

                String description = error != null && error.getDescription() != null
                    ? error.getDescription().toString() : "";
                // Code 0 and an empty description stand for a missing error object.
                int code = error != null ? error.getErrorCode() : 0;
                String url = request.getUrl() != null ? request.getUrl().toString() : "";

                showErrorPage(view, "network", code, description, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request == null || !request.isForMainFrame() || errorResponse == null) return;

                int status = errorResponse.getStatusCode();
                // A 404 page from the server stays on screen, while a 503 loads the error page
                // with code 503.
                if (status < 500) return; // Only intercept 5xx

                String reason = errorResponse.getReasonPhrase() != null
                    ? errorResponse.getReasonPhrase() : "Server error";
                String url = request.getUrl() != null ? request.getUrl().toString() : "";

                showErrorPage(view, "http", status, reason, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Hard block: cancel the request and show the error page
                handler.cancel();
                // -1 marks a missing SslError; otherwise the platform's primary error constant is
                // forwarded as the code.
                int primary = error != null ? error.getPrimaryError() : -1;
                String description = "SSL certificate error";
                String url = error != null && error.getUrl() != null ? error.getUrl() : "";
                showErrorPage(view, "ssl", primary, description, url);
            }
        });
    }

    /**
     * Each parameter is URL-encoded in UTF-8. For example, kind "http", code 503 and description
     * "Service Unavailable" give
     * ?kind=http&code=503&description=Service+Unavailable&url=...&lang=en on an English locale.
     * The load is posted to the view's queue, so it runs after the current client callback
     * returns.
     */
    private void showErrorPage(WebView view, String kind, int code, String description, String url) {
        try {
            String lang = Locale.getDefault().getLanguage();
            String query = "?kind=" + URLEncoder.encode(kind, "UTF-8")
                + "&code=" + URLEncoder.encode(String.valueOf(code), "UTF-8")
                + "&description=" + URLEncoder.encode(description == null ? "" : description, "UTF-8")
                + "&url=" + URLEncoder.encode(url == null ? "" : url, "UTF-8")
                + "&lang=" + URLEncoder.encode(lang == null ? "en" : lang, "UTF-8");
            view.post(() -> view.loadUrl("file:///android_asset/error.html" + query));
        } catch (Exception ignored) {
            // If encoding throws, the page loads with no parameters, so error.html has to handle
            // an empty query.
            view.post(() -> view.loadUrl("file:///android_asset/error.html"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        // Example: paused at 100000 and resumed at 120000 gives 20000, which is under 30000, so
        // there is no reload; resuming at 140000 gives 40000 and the page reloads.
        if (pausedAt > 0 && (now - pausedAt) < RELOAD_THRESHOLD_MS) {
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.reload();
        }
    }
}
