package by.obredex.proxybattery;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

/**
 * The device's Wi-Fi proxy setting: points the current Wi-Fi network's HTTP proxy at this device's
 * local proxy port, or clears it, through WifiManager and WifiConfiguration.
 */
public class ProxySettings {

    public static final String LOCAL_HOST = "127.0.0.1";

    public final WifiManager mWifiManager;

    public ProxySettings(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiConfiguration's proxy setters are public from Android 8.0 on.
     */
    public static boolean deviceCanProxy() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public void setWifiProxy() {
        setWifiProxy(ProxyInfo.buildDirectProxy(LOCAL_HOST, BatteryActivity.sPortConnected));
    }

    public void setWifiNoProxy() {
        setWifiProxy(null);
    }

    /**
     * The current Wi-Fi network's HTTP proxy, or null when it has none.
     */
    public ProxyInfo getHttpProxy() {
        return getCurrentConfiguration().getHttpProxy();
    }

    private WifiConfiguration getCurrentConfiguration() {
        WifiInfo info = mWifiManager == null ? null : mWifiManager.getConnectionInfo();
        List<WifiConfiguration> configurations = info == null ? null : mWifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration.networkId == info.getNetworkId()) return configuration;
            }
        }
        throw new ProxySettingsException("no configuration of the current Wi-Fi network");
    }

    /**
     * Flags BatteryActivity.runningSetOfWifiProxy while it runs. Where the platform refuses, the
     * refusal is logged. Afterwards what the app shows is brought up to date, and my IP is looked
     * up again, as it changes with the proxy.
     */
    private void setWifiProxy(ProxyInfo proxy) {
        BatteryActivity.runningSetOfWifiProxy = true;
        try {
            WifiConfiguration configuration = getCurrentConfiguration();
            configuration.setHttpProxy(proxy);
            if (mWifiManager.updateNetwork(configuration) == -1) {
                throw new ProxySettingsException("the Wi-Fi network's proxy can't be changed");
            }
            LogBuffer.logToast(proxy == null ? "Wifi proxy reset" : "Wifi proxy set: " + proxy.getHost() + ":" + proxy.getPort());
        } catch (ProxySettingsException | SecurityException e) {
            LogBuffer.logToast("Wifi proxy not changed: " + e.getMessage());
        } finally {
            BatteryActivity.runningSetOfWifiProxy = false;
            BatteryActivity.forgetGlobalIpCached();
            BatteryActivity.setWifiProxySet();
            BatteryActivity.setProxifyStat();
        }
    }
}
