/*
 * Checks the status tab's Wi-Fi proxy buttons against the proxy that
 * BatteryActivity.getProxySettings reports, and checks how a refused change is reported.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WifiProxyTest extends AppTestBase {

    private ProxyInfo networkProxy() {
        // Returns null when the network has no HTTP proxy, which the reset check relies on.
        return BatteryActivity.getProxySettings().getHttpProxy();
    }

    @Test
    public void setsAndResetsTheWifiNetworksProxy() {
        pasteList("127.0.0.1:" + stubs.Stubs.ANONYMOUS_PROXY_PORT);
        assertEquals("Wi-Fi proxy: not set", text(0, R.id.proxify_stat));
        click(TabFragment.TAB_STATUS, "Set Wi-Fi proxy");
        assertTrue(waitFor(5000, () -> text(0, R.id.proxify_stat).equals("Wi-Fi proxy: set")));
        // Setting points the Wi-Fi proxy at loopback on the service's port. Resetting clears it
        // and the label returns to "not set".
        assertEquals("127.0.0.1", networkProxy().getHost());
        assertEquals(BatteryActivity.sPortConnected, networkProxy().getPort());
        click(TabFragment.TAB_STATUS, "Reset Wi-Fi proxy");
        assertTrue(waitFor(5000, () -> text(0, R.id.proxify_stat).equals("Wi-Fi proxy: not set")));
        assertNull(networkProxy());
    }

    @Test
    public void aRefusedChangeIsTold() {
        pasteList("127.0.0.1:" + stubs.Stubs.ANONYMOUS_PROXY_PORT);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Robolectric is told the current network may not be updated, so Set fails. The app must
        // toast "Wifi proxy not changed" and log the reason; String.valueOf keeps a missing toast
        // from throwing.
        shadowOf(wifi).setUpdateNetworkPermission(wifi.getConnectionInfo().getNetworkId(), false);
        click(TabFragment.TAB_STATUS, "Set Wi-Fi proxy");
        assertTrue(waitFor(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Wifi proxy not changed")));
        assertTrue(log().contains("Wifi proxy not changed: the Wi-Fi network's proxy can't be changed"));
    }
}
