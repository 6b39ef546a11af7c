/*
 * Tests NotificationActionReceiver against a local OnboardingBackend HTTP server. The server's
 * address reaches the app through the valsarel.api system property, which is set before each test
 * and cleared after it. Actions are fired either as the real PendingIntent of a posted
 * notification or by calling onReceive directly. Requests reach the server asynchronously, so the
 * tests poll its accepted list and then check which notifications remain.
 */
package app.valsarel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.valsarel.mobile.stubs.OnboardingBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The actions acknowledge to the backend stand-in, which the valsarel.api setting points at. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private OnboardingBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the one actually bound.
        backend = new OnboardingBackend(0);
        System.setProperty("valsarel.api", backend.url());
    }

    @After
    public void stopBackend() {
        System.clearProperty("valsarel.api");
        backend.stop();
    }

    @Test
    public void tappingTheLightConfirmationConfirmsTheLogEntry() throws Exception {
        SCMessagingService service = Robolectric.buildService(SCMessagingService.class).create().get();
        service.onMessageReceived(SCMessagingServiceTest.message(
            "alerts", "[{\"metric\":\"light\",\"value\":\"ON\",\"zone_id\":\"3\",\"log_id\":42}]"));
        // The first action of a light alert is the confirmation, as SCMessagingServiceTest checks.
        Notification.Action confirm = shadowOf(manager).getAllNotifications().get(0).actions[0];

        confirm.actionIntent.send();
        // Idling the main looper delivers the sent broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The server keeps every field as text, so the log id sent for 42 is compared as the
        // string "42".
        assertEquals(List.of(Map.of("ajax", "ob_light_confirm", "log_id", "42")), received(1));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void acknowledgementsFallBackEscapeAndSkip() throws Exception {
        // Exactly two requests must be accepted from these four. The literal "null" log id with an
        // empty zone leads to none, and dismiss leads to none. An empty log id with zone 3 falls
        // back to a push acknowledgement for metric light. The quote in the zone id must survive
        // the JSON body intact.
        receive("app.valsarel.ACTION_LIGHT_ACK", 9001, "log_id", "null", "zone_id", "");
        receive("app.valsarel.ACTION_DISMISS", 9002);
        receive("app.valsarel.ACTION_LIGHT_ACK", 9003, "log_id", "", "zone_id", "3");
        receive("app.valsarel.ACTION_GENERIC_ACK", 9004, "zone_id", "inv\"ernadero", "metric", "temp");

        List<Map<String, String>> received = received(2);
        assertTrue(received.contains(Map.of("ajax", "ob_push_ack", "zone_id", "3", "metric", "light")));
        assertTrue(received.contains(Map.of("ajax", "ob_push_ack", "zone_id", "inv\"ernadero", "metric", "temp")));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private void receive(String action, int notifId, String... extras) {
        // Posting a notification under notifId first lets the test check that the receiver cancels
        // it by its notif_id extra.
        manager.notify(notifId, new Notification.Builder(context, "valsarel_alerts").build());
        Intent intent = new Intent(action).putExtra("notif_id", notifId);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        new NotificationActionReceiver().onReceive(context, intent);
    }

    /** Waits until the backend has accepted the given number of requests, then a while for any more. */
    private List<Map<String, String>> received(int count) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s, then waits 200 ms more so that a late extra request
        // makes the count assertion fail.
        for (int i = 0; i < 500 && backend.accepted().size() < count; i++) Thread.sleep(10);
        Thread.sleep(200);
        assertEquals(count, backend.accepted().size());
        return backend.accepted();
    }
}
