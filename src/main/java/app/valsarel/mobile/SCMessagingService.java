/*
 * Handles incoming Firebase Cloud Messaging traffic by first handing each message to the Capacitor
 * push plugin and then turning it into a local notification, while new tokens go to the same
 * plugin. buildNotification makes sure the alert channel exists and merges title and body from the
 * data map and the notification block. It reads metric, value, zone and log id from the first
 * entry of the JSON in the data field alerts, and picks the accent color from severity. It then
 * posts the notification with an open-app intent plus two broadcast actions whose request codes
 * are notifId+1 and notifId+2, so each posting keeps its own pending intents.
 */
package app.valsarel.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SCMessagingService — broker de notificaciones Firebase para Valsarel.
 *
 * - Recibe mensajes FCM y los reenvía al plugin de Capacitor
 * - Construye la notificación local con sus acciones
 * - Maneja el token FCM
 */
public class SCMessagingService extends FirebaseMessagingService {

    private static final String TAG            = "SCMessaging";
    /**
     * Channel id shared by ensureChannel and the builder; on Android O and later the channel must
     * exist under this id before notify, or the notification is not shown.
     */
    private static final String CHANNEL_ID     = "valsarel_alerts";
    private static final String CHANNEL_NAME   = "Valsarel Alerts";
    /**
     * Offset added to every notification id, with the clock-derived part added on top.
     */
    private static final int    NOTIF_ID_BASE  = 9000;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // The whole data map is logged at debug level, including any alert payload.
        Log.d(TAG, "FCM received: data=" + message.getData());

        // Deliver to Capacitor
        PushNotificationsPlugin.sendRemoteMessage(message);

        // Build a local notification banner
        try {
            // Plugin delivery already happened above, so a failure while building the banner is
            // only logged and never keeps the message from reaching the web layer.
            buildNotification(message);
        } catch (Exception e) {
            Log.e(TAG, "Error building notification", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is passed to the Capacitor plugin and is not stored here.
        PushNotificationsPlugin.onNewToken(token);
    }

    // ========================================================================
    // BUILD DE LA NOTIFICACIÓN
    // ========================================================================

    private void buildNotification(RemoteMessage message) {
        // Runs before notify so the channel exists on first use; on versions before O it does
        // nothing.
        ensureChannel();

        String title = message.getData().get("title");
        String body  = message.getData().get("body");

        // A missing or empty data title becomes "Valsarel", and a missing body becomes "". The
        // notification block below then treats exactly these values as unset.
        if (title == null || title.isEmpty()) title = "Valsarel";
        if (body  == null) body = "";

        // Fallback if backend only sent `notification` block
        RemoteMessage.Notification fn = message.getNotification();
        if (fn != null) {
            // A data title that is literally "Valsarel" is also replaced by the
            // notification-block title. An explicit data body always wins.
            if (fn.getTitle() != null && title.equals("Valsarel")) title = fn.getTitle();
            if (fn.getBody()  != null && body.isEmpty())             body  = fn.getBody();
        }

        Log.d(TAG, "Notification: title=" + title + " body=" + body);

        // Extract alert fields from data map
        String alertsJson  = message.getData().get("alerts");
        String severity    = message.getData().get("severity");
        // A missing severity is treated as info, which falls to the default color case.
        if (severity == null) severity = "info";

        String metric  = null;
        String value   = null;
        String logId   = null;
        String zoneId  = null;
        // Only the first element of the alerts array is read; a missing field, an empty array,
        // malformed JSON or a first element that is not an object leaves all four fields null.
        if (alertsJson != null) {
            try {
                JSONArray arr = new JSONArray(alertsJson);
                if (arr.length() > 0) {
                    JSONObject a = arr.getJSONObject(0);
                    // optString turns numbers and booleans into their text, so a value of 1 or
                    // true becomes "1" or "true", and an absent key gives the null fallback.
                    metric = a.optString("metric", null);
                    value  = a.optString("value",  null);
                    zoneId = a.optString("zone_id",null);
                    // log_id may arrive as a number, a string or JSON null. It is reduced to a
                    // string, and JSON null, the text "null" and an empty string all become null.
                    // For example, 42 becomes "42".
                    Object rawLogId = a.opt("log_id");
                    if (rawLogId == null || JSONObject.NULL.equals(rawLogId)) {
                        logId = null;
                    } else {
                        String s = String.valueOf(rawLogId);
                        logId = ("null".equals(s) || s.isEmpty()) ? null : s;
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Error parsing alerts JSON", ex);
            }
        }
        Log.d(TAG, "Alert: metric=" + metric + " value=" + value + " logId=" + logId);

        // ─── Color según severidad ───
        // The default case uses the channel light color, "#bb86fc".
        int iconColor;
        switch (severity) {
            // Matching is exact and case-sensitive, so "CRIT" or "critical" fall to the default
            // color.
            case "ok":
                iconColor = Color.parseColor("#00cc66");
                break;
            case "crit":
                iconColor = Color.parseColor("#ff4444");
                break;
            case "warn":
                iconColor = Color.parseColor("#ffaa00");
                break;
            default:
                iconColor = Color.parseColor("#bb86fc");
                break;
        }
        // The id comes from the clock's last 10^7 ms in steps of 3, so alerts less than about
        // 2.8 hours apart never share an id, nor the request codes id+1 and id+2 of their
        // actions. For example, a time ending in 0000347 ms gives 10041.
        int notifId = NOTIF_ID_BASE + 3 * (int)(System.currentTimeMillis() % 10_000_000);

        // Abre la app al tocar el banner
        Intent openApp = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task instead of
        // stacking a new one, so the extras arrive there as a new intent.
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Pass all data fields to the activity
        for (String key : message.getData().keySet()) {
            // Every data entry becomes a string extra under the same key, so the activity sees the
            // same fields as the push payload, including the raw alerts JSON.
            openApp.putExtra(key, message.getData().get(key));
        }
        // Also pass the FCM message ID
        String msgId = message.getMessageId();
        if (msgId != null) openApp.putExtra("google.message_id", msgId);

        // The request code is notifId, so each notification gets its own PendingIntent; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier banner. A
        // mutability flag such as FLAG_IMMUTABLE is required for apps targeting Android 12 and
        // later.
        PendingIntent openPI = PendingIntent.getActivity(
            this, notifId, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // ─── Icon ─────────────────────────────────────────────
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // BigTextStyle lets a long body expand past the single collapsed line. Priority, sound and
        // vibration set here take effect before Android O, where there is no channel importance.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title))
            .setAutoCancel(true)
            .setColor(iconColor)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
            .setContentIntent(openPI)
            .setCategory(NotificationCompat.CATEGORY_ALARM);

        // ─── ACCIONES SEGÚN LA MÉTRICA ────────

        if ("light".equals(metric)) {
            // Any value other than ON in any letter case, null included, yields the switched-off
            // label.
            String lightLabel = "ON".equalsIgnoreCase(value)
                ? "💡 Prendí ✔"
                : "🌙 Apagué ✔";

            // Confirmación de luz → NotificationActionReceiver
            Intent lightAck = new Intent(this, NotificationActionReceiver.class)
                .setAction("app.valsarel.ACTION_LIGHT_ACK")
                .putExtra("log_id",   logId  != null ? logId  : "")
                .putExtra("zone_id",  zoneId != null ? zoneId : "")
                .putExtra("notif_id", notifId);

            // Request code notifId+1 keeps this broadcast apart from those of other notifications,
            // so FLAG_UPDATE_CURRENT cannot replace their log_id or zone_id extras.
            PendingIntent ackPI = PendingIntent.getBroadcast(
                this, notifId + 1, lightAck,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(R.mipmap.ic_launcher, lightLabel, ackPI);

            // Después: descartar
            Intent dismissLight = new Intent(this, NotificationActionReceiver.class)
                .setAction("app.valsarel.ACTION_DISMISS")
                .putExtra("notif_id", notifId);
            PendingIntent dismissPI = PendingIntent.getBroadcast(
                this, notifId + 2, dismissLight,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // An icon of 0 gives an action without an icon.
            builder.addAction(0, "⏰ Después", dismissPI);

        } else {
            // Genérico: "✅ Enterado"
            Intent dismissIntent = new Intent(this, NotificationActionReceiver.class)
                .setAction("app.valsarel.ACTION_GENERIC_ACK")
                .putExtra("notif_id",  notifId)
                .putExtra("zone_id",   zoneId != null ? zoneId : "")
                .putExtra("metric",    metric  != null ? metric : "");
            // The generic branch reuses codes notifId+1 and notifId+2 from the light branch; only
            // one branch runs per notification, so they never collide within it.
            PendingIntent dismissPI = PendingIntent.getBroadcast(
                this, notifId + 1, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(R.mipmap.ic_launcher, "✅ Enterado", dismissPI);

            // Also add a simple "cerrar"
            Intent closeIntent = new Intent(this, NotificationActionReceiver.class)
                .setAction("app.valsarel.ACTION_DISMISS")
                .putExtra("notif_id", notifId);
            PendingIntent closePI = PendingIntent.getBroadcast(
                this, notifId + 2, closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(0, "Cerrar", closePI);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The same notifId is carried as notif_id by every action intent above, tying each
            // action to this exact notification.
            nm.notify(notifId, builder.build());
            Log.i(TAG, "Notification posted id=" + notifId + " metric=" + metric);
        }
    }

    // ========================================================================
    // CANAL
    // ========================================================================

    private void ensureChannel() {
        // Channels exist only from Android O on; below that the builder's priority and defaults
        // apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // An existing channel is left as it is, so later changes to name, importance or light
            // color here do not reach devices that already have the channel.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
                );
                ch.setDescription("Valsarel grow alerts");
                ch.enableVibration(true);
                ch.enableLights(true);
                ch.setLightColor(Color.parseColor("#bb86fc"));
                nm.createNotificationChannel(ch);
            }
        }
    }
}
