/*
 * Handles notification button broadcasts. The action string picks a handler: both ack handlers
 * start a new thread that POSTs a small JSON body through postApi, and dismissal only logs. After
 * any action, including unknown ones, the notification named by the notif_id extra is cancelled
 * right away, without waiting for the background request. Missing IDs make the handlers fall back
 * or skip the request.
 */
package app.valsarel.mobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Handles notification action button taps (acknowledge, dismiss, generic ack).
 * Acknowledgement actions call the API directly from a background thread
 * via HttpURLConnection.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "SCNotifAction";
    /** The system property valsarel.api, when set, points the acknowledgements at another backend. */
    private static final String API_BASE = "https://backend.example/onboarding.php";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        // The default of -1 means no notification is cancelled at the end.
        int notifId = intent.getIntExtra("notif_id", -1);
        String action = intent.getAction();
        Log.i(TAG, "Action received: " + action + " notifId=" + notifId);

        switch (action) {
            case "app.valsarel.ACTION_LIGHT_ACK":
                handleLightAck(context, intent);
                break;
            case "app.valsarel.ACTION_GENERIC_ACK":
                handleGenericAck(context, intent);
                break;
            case "app.valsarel.ACTION_DISMISS":
                Log.i(TAG, "Dismissed by user");
                break;
        }

        // Dismiss the notification
        if (notifId >= 0) {
            // The cancel runs right away, before the background POST has finished.
            NotificationManager mgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) mgr.cancel(notifId);
        }
    }

    private void handleLightAck(Context context, Intent intent) {
        String logId  = intent.getStringExtra("log_id");
        String zoneId = intent.getStringExtra("zone_id");
        Log.i(TAG, "Light ack: logId=" + logId + " zoneId=" + zoneId);

        // The literal text "null" counts as missing too. The fallback sends a push_ack with metric
        // "light" when a zone is known; with neither ID, nothing is sent.
        if (logId == null || logId.isEmpty() || "null".equals(logId)) {
            Log.w(TAG, "No log_id for light ack — sending generic push_ack instead");
            if (zoneId != null && !zoneId.isEmpty()) {
                new Thread(() -> {
                    try {
                        postApi("{\"ajax\":\"ob_push_ack\",\"zone_id\":\"" + escapeJson(zoneId) + "\",\"metric\":\"light\"}");
                        Log.i(TAG, "Fallback push_ack sent for zone=" + zoneId);
                    } catch (Exception e) {
                        Log.e(TAG, "Fallback push_ack error", e);
                    }
                }).start();
            }
            return;
        }

        new Thread(() -> {
            try {
                // log_id is written into the JSON without quotes, so "42" produces
                // {"ajax":"ob_light_confirm","log_id":42}.
                String json = "{\"ajax\":\"ob_light_confirm\",\"log_id\":" + logId + "}";
                postApi(json);
                Log.i(TAG, "Light ack confirmed for log_id=" + logId);
            } catch (Exception e) {
                Log.e(TAG, "Light ack API error", e);
            }
        }).start();
    }

    private void handleGenericAck(Context context, Intent intent) {
        String zoneId = intent.getStringExtra("zone_id");
        String metric = intent.getStringExtra("metric");

        // With no zone there is nothing to acknowledge. A missing metric is sent as an empty
        // string.
        if (zoneId == null || zoneId.isEmpty()) return;

        new Thread(() -> {
            try {
                String json = "{\"ajax\":\"ob_push_ack\",\"zone_id\":\"" + escapeJson(zoneId) + "\",\"metric\":\"" + escapeJson(metric != null ? metric : "") + "\"}";
                postApi(json);
                Log.i(TAG, "Generic ack sent zone=" + zoneId + " metric=" + metric);
            } catch (Exception e) {
                Log.e(TAG, "Generic ack API error", e);
            }
        }).start();
    }

    /**
     * The target is resolved on each call. Connect and read each time out after 10 seconds.
     * Non-2xx statuses are only logged, not thrown, so the callers' catch blocks see only
     * connection or I/O failures.
     */
    private void postApi(String json) throws Exception {
        URL url = new URL(System.getProperty("valsarel.api", API_BASE));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // getResponseCode completes the request and blocks until the status line arrives.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                Log.d(TAG, "API OK (" + code + ")");
            } else {
                Log.w(TAG, "API error: " + code);
            }
        } finally {
            // Runs in finally, so the connection is released even when writing or reading throws.
            conn.disconnect();
        }
    }

    /**
     * Backslashes are escaped first, so the backslashes added by the later replacements are not
     * doubled; for example a"b becomes a\"b. Only backslash, quote, newline and carriage return
     * are escaped.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
