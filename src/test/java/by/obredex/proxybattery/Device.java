/*
 * Acts as the device around the app under Robolectric. The constructor sets up one connected Wi-Fi
 * network with no HTTP proxy. serve replays the service requests the app queued on the shadow
 * application: it creates ProxyService when first needed, delivers start commands, connects new
 * bindings, and on a stop request destroys the service if no connection remains. waitFor
 * alternates serve with advancing the main looper by the real time that has passed, so timers fire
 * in real time for the tests and for Launcher.
 */
package by.obredex.proxybattery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the device's part for the app under Robolectric, which runs no service by itself: a device
 * on one Wi-Fi network, and the real ProxyService, created, started, bound and destroyed as the app
 * asks. Used by the tests and by Launcher.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null whenever no ProxyService exists; serve and the tests' teardown create and clear it.
     */
    public ServiceController<ProxyService> service = null;
    /**
     * Connections that have already received onServiceConnected, so each one gets it only once.
     */
    private final Set<ServiceConnection> connected = new HashSet<ServiceConnection>();
    /**
     * Counts start commands, so each one gets a new start id, beginning at 1.
     */
    private int startId = 0;

    public Device() {
        // Unbinding then does not call onServiceDisconnected; serve tracks unbound connections
        // itself.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = new WifiConfiguration();
        // WifiConfiguration SSIDs carry the quotes, while the WifiInfo SSID below is set without
        // them.
        network.SSID = "\"stub network\"";
        network.setHttpProxy(null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The info's network id is the one addNetwork returned, so the connection matches the
        // configured network.
        shadowOf(info).setNetworkId(wifi.addNetwork(network));
        shadowOf(info).setSSID("stub network");
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        shadowOf(connectivity).setActiveNetworkInfo(wifiNetwork);
    }

    private ProxyService createdService() {
        // The service is created only once and reused until a stop destroys it and clears the
        // field.
        if (service == null) service = Robolectric.buildService(ProxyService.class).create();
        return service.get();
    }

    /**
     * Carries out what the app asked of ProxyService since the last call: starts, binds, unbinds
     * and stops.
     */
    public void serve() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            createdService();
            // Each queued start intent is delivered in order, with the next start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        List<ServiceConnection> bound = shadow.getBoundServiceConnections();
        // Forgets connections that are no longer bound or have since been unbound.
        connected.retainAll(bound);
        connected.removeAll(shadow.getUnboundServiceConnections());
        for (ServiceConnection connection : bound) {
            if (!shadow.getUnboundServiceConnections().contains(connection) && connected.add(connection)) {
                // onBind gets a null intent, and its binder is handed to the app's connection as a
                // real bind would hand it.
                connection.onServiceConnected(new ComponentName(app, ProxyService.class), createdService().onBind(null));
            }
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            // A stop request is used up in any case, but it destroys the service only when no
            // bound connection remains.
            if (service != null && connected.isEmpty()) {
                service.destroy();
                service = null;
            }
        }
    }

    /**
     * Runs the main looper and the device's part until the condition holds or the time is up;
     * the looper's clock follows real time.
     */
    public boolean waitFor(long millis, BooleanSupplier condition) {
        // For example, with 5000 ms it loops until the condition holds or the time passes the end,
        // sleeping 20 ms between passes.
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            serve();
            long now = System.currentTimeMillis();
            // The looper advances by the wall time since the last pass (the 20 ms sleep plus the
            // work), so delayed posts run about when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
            // A second serve handles requests the looper's work has just made, before the
            // condition is checked.
            serve();
            if (condition.getAsBoolean()) return true;
            // The condition is checked before the deadline, so a zero wait runs exactly one pass
            // and still succeeds if the condition holds.
            if (now > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }
}
