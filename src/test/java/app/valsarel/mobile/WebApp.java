package app.valsarel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as the device does and talks to it as the web app does. */
public final class WebApp {
    private WebApp() {}

    /** A device with a current WebView whose user agent carries the "; wv" mark. */
    public static ActivityController<MainActivity> start() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(info);
        RoboWebSettings.setDefaultUserAgentOverride(
            "Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) AppleWebKit/537.36 Chrome/130.0 Mobile Safari/537.36");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /**
     * Posts a plugin call to the WebView's androidBridge interface, as Capacitor's JS does, and
     * waits until the plugin thread has run the method.
     */
    public static void call(MainActivity activity, String callbackId, String pluginId, String method, String options)
            throws InterruptedException {
        MessageHandler handler = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        CountDownLatch ran = new CountDownLatch(1);
        activity.getBridge().execute(ran::countDown);
        ran.await(5, TimeUnit.SECONDS);
    }

    /** Waits for the answer that the bridge evaluates as JavaScript for the callback. */
    public static JSONObject answer(MainActivity activity, String callbackId) throws JSONException {
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("no answer for callback " + callbackId);
    }
}
