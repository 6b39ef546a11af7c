/*
 * Tests the MdnsDiscovery plugin. Each test calls the plugin through the bridge, reads the
 * listeners it registered from Robolectric's ShadowNsdManager and invokes their callbacks by hand.
 * Time is moved by idling the main looper for a given span. The tests read an answer after the
 * discovery window plus 1500 ms of slack, where the window is 5000 ms unless the call passes a
 * timeout. Whether a discovery listener is still registered shows whether discovery was stopped.
 */
package app.valsarel.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import app.valsarel.mobile.MainActivity;
import app.valsarel.mobile.WebApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

/** The devices on the network are played through the listeners that the plugin hands NsdManager. */
@RunWith(RobolectricTestRunner.class)
public class MdnsDiscoveryPluginTest {

    private MainActivity activity;
    private ShadowNsdManager nsd;

    @Before
    public void start() {
        activity = WebApp.start().get();
        // The shadow of the activity's own NsdManager, where the listeners the plugin hands over
        // are kept.
        nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
    }

    @Test
    public void discoverReturnsTheResolvedDevicesOfTheDefaultType() throws Exception {
        WebApp.call(activity, "1", "MdnsDiscovery", "discover", "{}");
        NsdManager.ResolveListener resolve = found("_shelly._tcp.", service("shellyplug-s-1", "_shelly._tcp."));
        NsdServiceInfo resolved = service("shellyplug-s-1", "_shelly._tcp.");
        resolved.setHost(InetAddress.getByAddress("shellyplug-s-1.local", new byte[] {127, 0, 0, 5}));
        resolved.setPort(80);
        // TXT attributes come back on the device with a txt_ prefix, as txt_gen and txt_app.
        resolved.setAttribute("gen", "2");
        resolved.setAttribute("app", "PlugS");
        resolve.onServiceResolved(resolved);

        JSONObject answer = afterWindow(5000, "1");
        JSONArray devices = answer.getJSONObject("data").getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertEquals("shellyplug-s-1", device.getString("name"));
        assertEquals("127.0.0.5", device.getString("ip"));
        assertEquals(80, device.getInt("port"));
        assertEquals("shellyplug-s-1.local", device.getString("hostname"));
        assertEquals("2", device.getString("txt_gen"));
        assertEquals("PlugS", device.getString("txt_app"));
        // After the window the plugin has stopped discovery, so the shadow has no listeners for
        // the type and returns null.
        assertEquals(null, nsd.getDiscoveryListeners("_shelly._tcp."));
    }

    @Test
    public void aFailedResolveLeavesItsServiceOut() throws Exception {
        // A type and a 1000 ms window are passed, so the answer is read after 1000 + 1500 ms.
        WebApp.call(activity, "2", "MdnsDiscovery", "discover", "{\"type\":\"_http._tcp.\",\"timeout\":1000}");
        NsdServiceInfo lost = service("printer", "_http._tcp.");
        // A failed resolve leaves the call successful, with an empty device list.
        found("_http._tcp.", lost).onResolveFailed(lost, NsdManager.FAILURE_INTERNAL_ERROR);

        JSONObject answer = afterWindow(1000, "2");
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getJSONArray("devices").length());
    }

    @Test
    public void aFailedStartRejectsAndNothingResolvesLater() throws Exception {
        WebApp.call(activity, "3", "MdnsDiscovery", "discover", "{}");
        // FAILURE_ALREADY_ACTIVE has the value 3, which appears in the rejection message.
        discovery("_shelly._tcp.").onStartDiscoveryFailed("_shelly._tcp.", NsdManager.FAILURE_ALREADY_ACTIVE);

        JSONObject answer = WebApp.answer(activity, "3");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Discovery failed with error 3", answer.getJSONObject("error").getString("message"));
        // 6500 ms covers the default window plus its slack. The last answer for callback 3 is
        // still the rejection, so the window timer did not resolve the call afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertFalse(WebApp.answer(activity, "3").getBoolean("success"));
    }

    @Test
    public void aNewDiscoverSettlesTheEarlierCallAndRunsItsOwnWindow() throws Exception {
        WebApp.call(activity, "5", "MdnsDiscovery", "discover", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A second discover at 3000 ms must resolve the first call successfully before starting
        // its own discovery.
        WebApp.call(activity, "6", "MdnsDiscovery", "discover", "{}");
        assertTrue(WebApp.answer(activity, "5").getBoolean("success"));

        NsdServiceInfo plug = service("shellyplug-s-2", "_shelly._tcp.");
        NsdManager.ResolveListener resolve = found("_shelly._tcp.", plug);
        // By now 6500 ms have passed since the first call, beyond its 5000 ms window. The second
        // window, opened at 3000 ms, still runs until 8000 ms, so its listener must remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertNotNull("the earlier call's timer stopped the new discovery", nsd.getDiscoveryListeners("_shelly._tcp."));
        plug.setHost(InetAddress.getByAddress("shellyplug-s-2.local", new byte[] {127, 0, 0, 6}));
        resolve.onServiceResolved(plug);

        // Idling 1500 + 1500 ms brings the clock to 9500 ms, past the second window's end at 8000
        // ms.
        JSONObject answer = afterWindow(1500, "6");
        assertEquals("shellyplug-s-2", answer.getJSONObject("data").getJSONArray("devices").getJSONObject(0).getString("name"));
    }

    @Test
    public void openWifiSettingsStartsTheSystemSettings() throws Exception {
        WebApp.call(activity, "4", "MdnsDiscovery", "openWifiSettings", "{}");
        assertTrue(WebApp.answer(activity, "4").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
        // The settings activity must be started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private NsdManager.DiscoveryListener discovery(String type) {
        return single(nsd.getDiscoveryListeners(type));
    }

    /** Plays a started discovery that finds the service; returns the plugin's resolve listener for it. */
    private NsdManager.ResolveListener found(String type, NsdServiceInfo service) {
        NsdManager.DiscoveryListener listener = discovery(type);
        listener.onDiscoveryStarted(type);
        listener.onServiceFound(service);
        return single(nsd.getResolveListeners(service));
    }

    private JSONObject afterWindow(int timeout, String callbackId) throws Exception {
        // Adds 1500 ms of slack to the window before reading the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout + 1500));
        return WebApp.answer(activity, callbackId);
    }

    private static <T> T single(List<T> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
