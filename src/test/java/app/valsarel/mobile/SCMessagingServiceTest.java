/*
 * Tests SCMessagingService by calling its onMessageReceived and onNewToken directly with
 * RemoteMessages built from bundles of strings. Two tests start MainActivity and register a
 * listener through the Capacitor bridge, then read the event the push plugin forwards to the web
 * app as the answer for that callback id. The other tests read the single notification from the
 * shadow NotificationManager. posted() clears that notification, so each message within a test is
 * checked on its own. Static state in PushNotificationsPlugin is reset after every test so that
 * one test's bridge or message cannot reach the next.
 */
package app.valsarel.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SCMessagingServiceTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets a freshly created
     * service.
     */
    private final SCMessagingService service = Robolectric.buildService(SCMessagingService.class).create().get();

    @After
    public void resetPlugin() {
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    @Test
    public void pushReachesTheWebAppAndPostsAnAlert() throws Exception {
        MainActivity activity = WebApp.start().get();
        // Callback id "1" is the one under which the forwarded push event must come back.
        WebApp.call(activity, "1", "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");

        service.onMessageReceived(message("title", "Humedad alta", "body", "Zona 1: 85 %", "severity", "warn",
            "alerts", "[{\"metric\":\"humidity\",\"value\":\"85\",\"zone_id\":\"7\",\"log_id\":12}]"));

        // The outer data is the event itself, and its own data holds the message's key/value
        // pairs.
        JSONObject data = WebApp.answer(activity, "1").getJSONObject("data").getJSONObject("data");
        assertEquals("Humedad alta", data.getString("title"));
        assertEquals("warn", data.getString("severity"));

        Notification posted = posted();
        assertEquals("valsarel_alerts", posted.getChannelId());
        assertEquals("Humedad alta", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zona 1: 85 %", posted.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MainActivity with the severity carried as an extra.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("warn", tap.getStringExtra("severity"));
    }

    @Test
    public void newTokenReachesTheWebApp() throws Exception {
        MainActivity activity = WebApp.start().get();
        WebApp.call(activity, "2", "PushNotifications", "addListener", "{\"eventName\":\"registration\"}");

        service.onNewToken("fcm-token-1");

        assertEquals("fcm-token-1", WebApp.answer(activity, "2").getJSONObject("data").getString("value"));
    }

    @Test
    public void titleAndBodyFallBackToTheNotificationBlockThenValsarel() {
        // The data keys title and body take precedence over the notification block. With gcm.n.e
        // set to 1, RemoteMessage exposes gcm.n.title and gcm.n.body through getNotification().
        service.onMessageReceived(message("title", "Dato", "body", "Texto", "gcm.n.e", "1",
            "gcm.n.title", "Bloque", "gcm.n.body", "Cuerpo"));
        assertTitleAndBody("Dato", "Texto");

        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Bloque", "gcm.n.body", "Cuerpo"));
        assertTitleAndBody("Bloque", "Cuerpo");

        // With neither source present, the title falls back to "Valsarel" and the body to an empty
        // string.
        service.onMessageReceived(message());
        assertTitleAndBody("Valsarel", "");
    }

    @Test
    public void severityChoosesTheColour() {
        // Each pair is a severity and its expected colour, and the severity is passed as the
        // assertion message to name a failing case.
        String[][] cases = {{"ok", "#00cc66"}, {"crit", "#ff4444"}, {"warn", "#ffaa00"}};
        for (String[] c : cases) {
            service.onMessageReceived(message("severity", c[0]));
            assertEquals(c[0], Color.parseColor(c[1]), posted().color);
        }
        // A message without severity gets the remaining default colour.
        service.onMessageReceived(message());
        assertEquals(Color.parseColor("#bb86fc"), posted().color);
    }

    @Test
    public void lightAlertsGetTheConfirmationWithTheFirstLogId() {
        service.onMessageReceived(light("\"ON\"", "42"));
        Notification.Action[] actions = posted().actions;
        assertEquals("💡 Prendí ✔", actions[0].title.toString());
        assertEquals("⏰ Después", actions[1].title.toString());
        Intent ack = shadowOf(actions[0].actionIntent).getSavedIntent();
        assertEquals("app.valsarel.ACTION_LIGHT_ACK", ack.getAction());
        assertEquals("42", ack.getStringExtra("log_id"));
        assertEquals("3", ack.getStringExtra("zone_id"));
        assertEquals("app.valsarel.ACTION_DISMISS", shadowOf(actions[1].actionIntent).getSavedIntent().getAction());

        // Lowercase "off" still selects the off label, so the value is matched without regard to
        // case. A JSON null log id becomes an empty extra.
        service.onMessageReceived(light("\"off\"", "null"));
        actions = posted().actions;
        assertEquals("🌙 Apagué ✔", actions[0].title.toString());
        assertEquals("", shadowOf(actions[0].actionIntent).getSavedIntent().getStringExtra("log_id"));

        // The text "null" is treated the same as a JSON null and also gives an empty log id.
        service.onMessageReceived(light("\"on\"", "\"null\""));
        actions = posted().actions;
        assertEquals("💡 Prendí ✔", actions[0].title.toString());
        assertEquals("", shadowOf(actions[0].actionIntent).getSavedIntent().getStringExtra("log_id"));
    }

    @Test
    public void otherMetricsGetAcknowledgeAndClose() {
        // Only the first alert, temp in zone 5, decides the actions; the later light alert in the
        // same array does not add a light confirmation.
        service.onMessageReceived(message("alerts", "[{\"metric\":\"temp\",\"zone_id\":\"5\"},{\"metric\":\"light\"}]"));
        Notification.Action[] actions = posted().actions;
        assertEquals("✅ Enterado", actions[0].title.toString());
        assertEquals("Cerrar", actions[1].title.toString());
        Intent ack = shadowOf(actions[0].actionIntent).getSavedIntent();
        assertEquals("app.valsarel.ACTION_GENERIC_ACK", ack.getAction());
        assertEquals("temp", ack.getStringExtra("metric"));
        assertEquals("5", ack.getStringExtra("zone_id"));
        assertEquals("app.valsarel.ACTION_DISMISS", shadowOf(actions[1].actionIntent).getSavedIntent().getAction());
    }

    /** A FCM message as the Firebase SDK builds it from the intent's extras. */
    static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        // Every value goes in as a string, as in FCM data messages.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * value and logId are spliced into the JSON unquoted, so callers pass either quoted text or
     * the bare literal null.
     */
    private static RemoteMessage light(String value, String logId) {
        return message("alerts", "[{\"metric\":\"light\",\"value\":" + value + ",\"zone_id\":\"3\",\"log_id\":" + logId + "}]");
    }

    /** The one notification on screen, which is then cleared for the next message. */
    static Notification posted() {
        NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The list is read before cancelAll, so the returned notification survives the clearing
        // that prepares for the next message.
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        manager.cancelAll();
        return all.get(0);
    }

    private static void assertTitleAndBody(String title, String body) {
        Notification notification = posted();
        assertEquals(title, notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(NotificationCompat.EXTRA_TEXT));
    }
}
