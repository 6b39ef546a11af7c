/*
 * Lets the web layer find services of one DNS-SD type on the local network and open the system
 * Wi-Fi settings. discover first stops and settles any earlier search, then starts an NsdManager
 * discovery. Each found service is resolved into a JS object of name, address, port, host name and
 * TXT records. After the timeout, discovery stops and the call resolves 1.5 seconds later with
 * what was collected. pendingCall marks which call is current: callbacks and timers for an older
 * call drop their results, so a newer search never mixes with an earlier one.
 */
package app.valsarel.mobile.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * mDNS Discovery Plugin for Capacitor
 * Discovers services on the local network using Android's NsdManager.
 */
@CapacitorPlugin(name = "MdnsDiscovery")
public class MdnsDiscoveryPlugin extends Plugin {

    private static final String TAG = "MdnsDiscovery";

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener currentListener;
    /**
     * The one call still awaiting results; it becomes null once resolved or rejected, and
     * returnResults then does nothing.
     */
    private PluginCall pendingCall;

    /**
     * Devices resolved for the current call; discover clears the list for each new search.
     */
    private final List<JSObject> foundDevices = new ArrayList<>();
    /**
     * Goes up for each found service and down when its resolve succeeds or fails.
     */
    private int resolving = 0;
    /**
     * Tells stopDiscoverySync whether currentListener may be stopped.
     */
    private boolean discoveryActive = false;

    @PluginMethod
    public void openWifiSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // NEW_TASK lets the settings screen start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Failed to open WiFi settings: " + e.getMessage());
            call.reject("Failed to open WiFi settings: " + e.getMessage());
        }
    }

    @PluginMethod
    public void discover(PluginCall call) {
        String serviceType = call.getString("type", "_shelly._tcp.");
        // Without arguments, the search uses the built-in service type and runs 5000 ms before
        // stopping.
        int timeout = call.getInt("timeout", 5000);

        // Stops any discovery still running and settles its call with what it found so far, so a
        // new call never shares a listener or result list with the previous one.
        stopDiscoverySync();
        returnResults();

        synchronized (foundDevices) { foundDevices.clear(); }
        resolving = 0;
        pendingCall = call;

        if (nsdManager == null) {
            // The manager is fetched once and reused across calls.
            nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        }

        currentListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started for " + serviceType);
                discoveryActive = true;
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
                resolving++;
                // Each found service gets its own ResolveListener. On older Android versions
                // NsdManager allows one resolve at a time, so overlapping resolves may end in
                // onResolveFailed, and that device is left out.
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.w(TAG, "Resolve failed: " + serviceInfo.getServiceName() + " error=" + errorCode);
                        resolving--;
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Log.d(TAG, "Resolved: " + serviceInfo.getServiceName() + " -> " + serviceInfo.getHost().getHostAddress());
                        JSObject device = new JSObject();
                        device.put("name", serviceInfo.getServiceName());
                        device.put("ip", serviceInfo.getHost().getHostAddress());
                        device.put("port", serviceInfo.getPort());
                        device.put("hostname", serviceInfo.getHost().getHostName());
                        Map<String, byte[]> attrs = serviceInfo.getAttributes();
                        if (attrs != null) {
                            for (Map.Entry<String, byte[]> entry : attrs.entrySet()) {
                                // TXT values are decoded with the platform default charset, which
                                // is UTF-8 on Android, and a key without a value becomes an empty
                                // string. Each key gets a txt_ prefix, so a record id=abc becomes
                                // txt_id with value abc.
                                String value = entry.getValue() != null ? new String(entry.getValue()) : "";
                                device.put("txt_" + entry.getKey(), value);
                            }
                        }
                        // Resolve callbacks can run off the main thread, so every access to
                        // foundDevices is synchronized. A late answer for an earlier call is dropped.
                        synchronized (foundDevices) { if (pendingCall == call) foundDevices.add(device); }
                        resolving--;
                    }
                });
            }

            @Override public void onServiceLost(NsdServiceInfo serviceInfo) { Log.d(TAG, "Service lost: " + serviceInfo.getServiceName()); }
            @Override public void onDiscoveryStopped(String serviceType) { Log.d(TAG, "Discovery stopped"); discoveryActive = false; }
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Start discovery failed: " + errorCode);
                discoveryActive = false;
                // A failed start rejects and clears the current call, so the timeout and
                // returnResults both find nothing left to settle.
                if (pendingCall != null) { pendingCall.reject("Discovery failed with error " + errorCode); pendingCall = null; }
            }
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Stop discovery failed: " + errorCode);
                discoveryActive = false;
            }
        };

        // The listener counts as active from the request on, so a timeout or a new call stops it
        // even before the platform confirms the start; onStartDiscoveryFailed clears the flag.
        discoveryActive = true;
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, currentListener);
        } catch (Exception e) {
            // The flag and pendingCall are reset so no later stop or return acts on this call.
            discoveryActive = false;
            pendingCall = null;
            call.reject("Failed to start discovery: " + e.getMessage());
            return;
        }

        // Stop discovery after timeout, then return results 1.5 s later, unless a newer call has
        // taken over the listener and settled this one
        getActivity().getWindow().getDecorView().postDelayed(() -> {
            if (pendingCall != call) return;
            stopDiscoverySync();
            // The 1.5 s gap lets resolves started just before the stop finish. For example, with
            // timeout 5000 the call settles about 6.5 s after discover, unless a newer call takes
            // pendingCall in between.
            getActivity().getWindow().getDecorView().postDelayed(() -> { if (pendingCall == call) returnResults(); }, 1500);
        }, timeout);
    }

    private void stopDiscoverySync() {
        // Stopping only while active avoids calling stopServiceDiscovery on a listener that is not
        // registered, which NsdManager rejects with an exception.
        if (nsdManager != null && currentListener != null && discoveryActive) {
            try { nsdManager.stopServiceDiscovery(currentListener); Log.d(TAG, "Stopped previous discovery"); }
            catch (Exception e) { Log.w(TAG, "Error stopping discovery: " + e.getMessage()); }
            discoveryActive = false;
            // Blocks the calling thread 200 ms after a stop, giving the platform time before a new
            // discovery starts with another listener; when called from the posted timeout this is
            // the UI thread.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
        }
    }

    private void returnResults() {
        // Does nothing when no call is pending, so discover can call it unconditionally before a
        // new search.
        if (pendingCall == null) return;
        JSObject result = new JSObject();
        JSArray devices = new JSArray();
        synchronized (foundDevices) {
            for (JSObject d : foundDevices) devices.put(d);
        }
        result.put("devices", devices);
        Log.d(TAG, "Returning " + devices.length() + " devices");
        pendingCall.resolve(result);
        // Clearing pendingCall marks the call settled, so late resolve results for it are dropped
        // and its posted timeout steps return early.
        pendingCall = null;
    }
}
