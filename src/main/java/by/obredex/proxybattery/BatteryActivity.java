/*
 * Hosts the app's three-tab pager screen, starts and binds the local proxy service, and tests
 * proxies by fetching IP-echo pages through them. Much of the state is static: the current
 * activity instance, the bound service, the cached public IP and the saved Wi-Fi proxy flag.
 * Static helpers called from other classes reach the UI through mThisActivity, and they fall back
 * to defaults or do nothing while it is null. A proxy test picks an echo page and fetches it
 * through the proxy, then compares the echoed address with the device's own public IP from getMyIp
 * and records anonymity and success on the proxy before logging and persisting it. onCreate
 * restores saved state, onStart starts and binds the service, and onStop unbinds and writes state
 * to preferences.
 */
package by.obredex.proxybattery;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.obredex.proxybattery.db.ProxyAnonHelper;
import by.obredex.proxybattery.db.ProxyDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Receives whole-log text through updateMessage and learns each tab's inflated root view through
 * rootViewRestored.
 */
public class BatteryActivity extends AppCompatActivity implements LogMessageListener, RootViewListener {

    public static final String ARGUMENT_NUM = "ARGUMENT";
    public static final String TAG = BatteryActivity.class.getSimpleName();
    /**
     * With this false, d and i write to logcat only when Log.isLoggable enables TAG at that level.
     */
    public static final boolean isDebug = false;
    /**
     * Assigned in setAppVersion during onCreate; static helpers such as runOnUiThreadStatic,
     * getProxySettings and the directory lookups depend on it being non-null.
     */
    public static BatteryActivity mThisActivity = null;

    /**
     * Cached copy of the live check isWiFiConnected(), refreshed in setAppVersion; getMyIp,
     * isNetworkConnected and the Wi-Fi proxy toggles read this cached value rather than querying
     * again.
     */
    public static boolean isWiFiConnected = true;
    public static int sPortConnected = ProxyService.getStartPort();

    /**
     * Set to "NPBattery/" plus the version in setAppVersion and handed to the service as an intent
     * extra in startService.
     */
    public static String mUserAgent = "";

    public static String getAppVersion() {
        return mAppVersion;
    }

    public static String mAppVersion = "1.0";

    public static String getUserAgent() {
        return mUserAgent;
    }

    public static BatteryActivity getActivity() {
        return mThisActivity;
    }

    public static boolean getWifiConnected() {
        return isWiFiConnected;
    }

    public static boolean getWifiProxySet() {
        return sIsWifiProxySet;
    }

    public static void showToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    /**
     * The toast is posted through runOnUiThreadStatic, so this may be called from worker threads;
     * with no activity the message is dropped, and any exception from Toast is swallowed.
     */
    public static void showToast(final String msg, final int duration) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    BatteryActivity ac = getActivity();
                    if (ac == null) ac = mThisActivity;
                    Toast.makeText(ac, msg, duration).show();
                } catch (Exception e) {

                }
            }
        };
        runOnUiThreadStatic(r);
    }

    /**
     * Set from bindService's return value in bind, so it can be true before onServiceConnected
     * delivers the service.
     */
    public static boolean sBound = false;

    public static ProxyService sService = null;

    /**
     * On connect the binder must be a ProxyService.LocalBinder, otherwise the cast throws; both
     * callbacks refresh the status display through setConnectedStatus.
     */
    public static ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ProxyService.LocalBinder binder = (ProxyService.LocalBinder) service;
            if (binder != null) {
                sBound = true;
                sService = binder.getService();
                setConnectedStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sBound = false;
            sService = null;
            setConnectedStatus();
        }
    };
    /**
     * Created lazily by getProxySettings once an activity exists.
     */
    public static ProxySettings sProxySettings = null;
    /**
     * Saved Wi-Fi proxy intent, restored from the bundle or preferences and written back by
     * saveState; setConnectedStatus reapplies it when the device's actual proxy setting differs.
     */
    public static boolean sIsWifiProxySet = false;
    /**
     * While true, enableWifiProxy and disableWifiProxy return without doing anything.
     */
    public static boolean runningSetOfWifiProxy = false;
    /**
     * myIp and lastMyIpTest form getMyIp's cache; forgetGlobalIpCached resets both so the next
     * call queries again.
     */
    public static String myIp = null;
    public static long lastMyIpTest = 0;

    /**
     * Group 1 takes the run of digits and dots after "REQUEST FROM:" (one or more spaces allowed
     * around the colon gap) up to the closing "<".
     */
    public static Pattern requestFrom = Pattern.compile(">REQUEST +FROM\\: +([\\.\\d]+)<");

    /**
     * Null working lists mean the candidates have not been probed yet; an empty list means they
     * were probed and none echoed the own IP. testProxyHere starts a background fill only in the
     * null case.
     */
    public static List<IpFind> ipFindsHttps = new ArrayList<IpFind>();
    public static List<IpFind> workingIpFindsHttps = null;
    public static List<IpFind> ipFindsHttp = new ArrayList<IpFind>();
    public static List<IpFind> workingIpFindsHttp = null;

    static {
        // Each entry pairs an echo page with a regex whose group 1 is the IPv4 text; the first
        // entry of each list is the fallback testProxyHere uses when no working list is available.
        ipFindsHttps.add(new IpFind("https://www.whatismyip.com/blacklist-check/", Pattern.compile("value=\"(\\d+\\.\\d+\\.\\d+\\.\\d+)\"")));
        ipFindsHttps.add(new IpFind("https://api.ipify.org/", Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)")));

        ipFindsHttps.add(new IpFind("https://geoiptool.com/", Pattern.compile(">(\\d+\\.\\d+\\.\\d+\\.\\d+)<")));
        ipFindsHttps.add(new IpFind("https://ip4.rfa.cz/", Pattern.compile(">(\\d+\\.\\d+\\.\\d+\\.\\d+)<")));
        ipFindsHttps.add(new IpFind("https://isc.sans.edu/xhrtest2.html?test=1", Pattern.compile(">(\\d+\\.\\d+\\.\\d+\\.\\d+)<")));

        // The first HTTP entry is the same page getMyIp queries for the device's own address.
        ipFindsHttp.add(new IpFind("http://rosinstrument.com/x/acc", Pattern.compile(">REQUEST FROM\\: (\\d+\\.\\d+\\.\\d+\\.\\d+)<")));
        ipFindsHttp.add(new IpFind("http://rve.org.uk/dumprequest", Pattern.compile(">(\\d+\\.\\d+\\.\\d+\\.\\d+)<")));
    }

    /**
     * Keys shared by the Bundle and SharedPreferences paths of saveState and restoreState.
     */
    public static final String SERVICE_STARTED = "SERVICE_STARTED";
    public static final String WIFI_PROXY_SET = "WIFI_PROXY_SET";
    public static final String LOG_BUFFER = "LOG_BUFFER";


    /**
     * Found lazily in setLogMessage from tab 2's view and set back to null in rootViewRestored so
     * a recreated view is looked up again.
     */
    public TextView mLogView = null;
    /**
     * Toggled by tapping the log view; while true, setLogMessage and updateMessage leave the view
     * untouched.
     */
    public static boolean isLogPaused = false;

    public static final SpannableString PAUSE_MSG = new SpannableString("PAUSED. Click to RESUME..");
    public static final SpannableString RESUME_MSG = new SpannableString("RESUMED. Click to PAUSE.");
    public static final ForegroundColorSpan RED_SPAN = new ForegroundColorSpan(0xFFFF0000);
    public static final ForegroundColorSpan GREEN_SPAN = new ForegroundColorSpan(0xFF00FF00);

    static {
        // The span runs from 0 to length-1, so the last character stays uncolored; for the
        // 25-character pause text the final '.' keeps the default color.
        PAUSE_MSG.setSpan(RED_SPAN, 0, PAUSE_MSG.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        RESUME_MSG.setSpan(GREEN_SPAN, 0, RESUME_MSG.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Matches the first complete line that contains one of the keywords and ends with a newline;
     * matching is case-sensitive, so "Exception" matches but "exception" does not, and a last line
     * without a newline is never matched.
     */
    public static final Pattern FAIL_PATTERN =  Pattern.compile("([^\\n]*(response|pattern|null|fail|no pattern|slow|timed out|refused|Exception|HTTP\\: HTTP|HTTPS\\: HTTPS)[^\\n]*)\\n", Pattern.MULTILINE);
    /**
     * Same line shape as FAIL_PATTERN; " HTTP request from: ..." messages built by checkAnonymity
     * match through the "request from:" keyword.
     */
    public static final Pattern OK_PATTERN =  Pattern.compile("([^\\n]*(ok,|request from\\:|new items|new proxies)[^\\n]*)\\n", Pattern.MULTILINE);

    /**
     * Only the first line matching each pattern gets a span: green is applied for OK_PATTERN, then
     * red for FAIL_PATTERN. For "a ok, b\nHTTP: HTTP/1.1 404\n" the first line turns green and the
     * second red.
     */
    private Spannable colorText(String text) {
        Spannable sp = new SpannableString(text);
        Matcher matcher = OK_PATTERN.matcher(text);
        try {
            if (matcher.find()) {
                int s = matcher.start(0);
                int e = matcher.end(0);
                sp.setSpan(GREEN_SPAN, s, e, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
        }
        matcher = FAIL_PATTERN.matcher(text);
        try {
            if (matcher.find()) {
                int s = matcher.start(0);
                int e = matcher.end(0);
                sp.setSpan(RED_SPAN, s, e, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
        }
        return sp;
    }

    /**
     * True only when a bound service reports isConnected(); enableWifiProxy refuses to run while
     * it is false.
     */
    public static boolean sServiceStarted = false;

    public ViewPager mViewPager;
    public SectionsPagerAdapter mSectionsPagerAdapter = null;
    /**
     * Tab positions index mViews and mFragments, filled by rootViewRestored; index 1 receives the
     * proxy-list button actions and index 2 is the log tab.
     */
    public static final int tabsCount = 3;
    public View[] mViews = new View[tabsCount];
    public TabFragment[] mFragments = new TabFragment[tabsCount];

    public BatteryActivity() {
        Arrays.fill(mViews, null);
        Arrays.fill(mFragments, null);
    }

    /**
     * A service started with startService keeps running after unbind, so binding here only gives
     * the activity a handle to it.
     */
    private void bind() {
        Intent intent = new Intent(this, ProxyService.class);
        sBound = bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * If unbindService throws, the error is logged and sBound stays true.
     */
    private void unbind() {
        if (sBound) {
            try {
                unbindService(sConnection);
                sBound = false;
            } catch (Exception e) {
                d(e.getMessage());
            }
        }
    }

    /**
     * getExternalWritablePublicDir already returns null for unwritable folders, so this reduces to
     * whether that lookup found a folder.
     */
    public static boolean haveWritablePublicDir() {
        boolean is_ok = false;
        File dir = getExternalWritablePublicDir();
        if (dir != null) {
            if (dir.canWrite()) is_ok = true;
        }
        return  is_ok;
    }

    /**
     * Prefers the shared Downloads folder, then the app's own external Downloads folder, and
     * returns null when neither can be written.
     */
    public static File getAnyWritableDir() {
        File dir = getExternalWritablePublicDir();
        if (dir == null || !dir.canWrite()) {
            dir = getFilePrivateWritableDir();
            if (dir == null || !dir.canWrite()) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * mkdirs returns false when the folder already exists, so an existing directory still counts
     * as success; the folder must also be writable, and null comes back without an activity.
     */
    public static File getFilePrivateWritableDir() {
        File file = null;
        if (mThisActivity != null) {
            file = mThisActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (file != null) {
                boolean is_ok = file.mkdirs();
                if (!is_ok) {
                    if (file.isDirectory()) is_ok = true;
                }
                if (is_ok) {
                    if (!file.canWrite()) is_ok = false;
                }
                if (!is_ok) file = null;
            }
        }
        return file;
    }

    /**
     * Tries the public Downloads folder, then a "Downloads" folder under the external storage
     * root, applying the same exists-or-created and writable checks to each.
     */
    public static File getExternalWritablePublicDir() {
        boolean is_ok = false;
        File file = null;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (file != null) {
            is_ok = file.mkdirs();
            if (!is_ok) {
                if (file.isDirectory()) is_ok = true;
            }
            if (is_ok) {
                if (!file.canWrite()) {
                    is_ok = false;
                }
            }
        }
        if (!is_ok) {
            file = null;
            File root = Environment.getExternalStorageDirectory();
            if (null != root) {
                file = new File(root, "Downloads");
                is_ok = file.mkdirs();
                if (!is_ok) {
                    if (file.isDirectory()) is_ok = true;
                }
                if (is_ok) {
                    if (!file.canWrite()) {
                        is_ok = false;
                    }
                }
                if (!is_ok) file = null;
            }
        }
        return file;
    }

    public static void d(String msg) {
        if (isDebug || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isDebug || Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg);
        }
    }

    public static ClipboardManager getClipboardManager() {
        if (mThisActivity != null) {
            return (ClipboardManager) mThisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return null;
    }

    /**
     * Without an activity the runnable is discarded silently.
     */
    public static void runOnUiThreadStatic(Runnable r) {
        if (mThisActivity != null) {
            mThisActivity.runOnUiThread(r);
        }
    }

    /**
     * Falls back to the exception's class simple name when it has no message: a message-less
     * java.net.SocketTimeoutException gives "SocketTimeoutException".
     */
    public static String exceptionMessage(Exception e) {
        String msg = e.getMessage();
        if (msg == null) {
            msg = e.toString();
            int p = msg.lastIndexOf(".");
            if (p >= 0 && p+1 < msg.length()) msg = msg.substring(p+1);
        }
        return msg;
    }

    public static void setProxifyStat() {
        TabFragment.setProxifyStat();
    }

    /**
     * Returns true when no activity exists yet, and false when the connectivity service is missing
     * or the active network is absent or not connected.
     */
    public static boolean isNetworkAvailable() {
        boolean isAvailable = true;
        if (mThisActivity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mThisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            isAvailable = false;
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }

        return isAvailable;
    }

    /**
     * Live check of the Wi-Fi network state, distinct from the cached field of the same name; it
     * also reports true while no activity exists.
     */
    public static boolean isWiFiConnected() {
        boolean is_connected = true;
        if (mThisActivity != null) {
            NetworkInfo wfInfo = mThisActivity.getWFNetworkInfo();
            if (wfInfo == null || !wfInfo.isConnected()) is_connected = false;
        }
        return is_connected;
    }

    /**
     * The log buffer is set up at the fragment's stored size before the activity is published; if
     * the package lookup fails, the version stays "1.0" and the user agent uses it.
     */
    private void setAppVersion() {
        setLogBufferContent(null, TabFragment.sLogBufferSize);
        mThisActivity = this;
        try {
            mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0 /* flags */ ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mUserAgent = "NPBattery/" + mAppVersion;

        isWiFiConnected = isWiFiConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setAppVersion runs first so mThisActivity and the log buffer exist before restoreState
        // may replace that buffer with a saved one.
        super.onCreate(savedInstanceState);

        setAppVersion();
        // Every thread's uncaught exception is routed to handleUncaughtException, which forwards
        // the trace and ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });

        // Restoring before setContentView puts the saved log buffer, test pages and Wi-Fi flag in
        // place before the pager builds its tab fragments.
        restoreState(savedInstanceState);
        setContentView(R.layout.activity_batterystatus);

        mSectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The idle state comes after a swipe settles. Index 2 is the log tab, the same
                // position rootViewRestored refreshes.
                if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager.getCurrentItem() == 2) {
                    try {
                        LogBuffer.logInfo(null);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * False until an activity exists, because getProxySettings returns null before then.
     */
    public static boolean isDeviceCanProxy() {
        return getProxySettings() != null && ProxySettings.deviceCanProxy();
    }

    public static void logToast(String s, MyProxy proxy) {
        // The message is prefixed with the proxy's hostport and a colon, and a null message is
        // logged as "NULL". Both methods log at MINIMAL.
        s = ((proxy == null) ? "" : proxy.hostport() + ": ") + ((s == null) ? "NULL" : s);
        LogBuffer.logInfo(s, LogBuffer.MINIMAL);
        showToast(s);
    }

    /**
     * Same "hostport: message" format as logToast, without the toast.
     */
    public static void logInfo(String s, MyProxy proxy) {
        s = ((proxy == null) ? "" : proxy.hostport() + ": ") + ((s == null) ? "NULL" : s);
        LogBuffer.logInfo(s, LogBuffer.MINIMAL);
    }

    /**
     * Switches to DEBUG when logging is off (at or below DISABLE) or the level lies above MINIMAL,
     * then syncs the radio group on the settings tab.
     */
    public static void setDebugLogLevelIfDisabled() {
        int level = LogBuffer.getLevel();
        if (level <= LogBuffer.DISABLE || level > LogBuffer.MINIMAL) {
            LogBuffer.setLevel(LogBuffer.DEBUG);
            TabFragment.setLogLevelRadioGroup();
        }
    }

    /**
     * Returns null until an activity exists; after that the first created instance is reused.
     */
    public static ProxySettings getProxySettings() {
        if (sProxySettings == null) {
            if (mThisActivity != null) sProxySettings = new ProxySettings(mThisActivity);
        }
        return sProxySettings;
    }

    /**
     * On a little-endian device the int from WifiInfo is byte-reversed first so the address's
     * first octet leads the byte array; a rejected byte array yields null.
     */
    private InetAddress getWiFiIp() {
        WifiInfo wifiInfo = getWiFiInfo();
        if (wifiInfo != null) {
            int ipv4 = wifiInfo.getIpAddress();
            byte[] bytes = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipv4) : ipv4).toByteArray();
            try {
                return InetAddress.getByAddress(bytes);
            } catch (UnknownHostException e) {
            }
        }
        return null;
    }

    /**
     * Collects 4-byte (IPv4) addresses from interfaces that are up, not virtual and not
     * sub-interfaces; IPv6 addresses are skipped.
     */
    public static List getInetAddresses() throws SocketException {
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        List<InetAddress> res = new ArrayList<InetAddress>();
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            if (n.isUp() && !n.isVirtual() && n.getParent() == null) {
                List<InterfaceAddress> list = n.getInterfaceAddresses();
                for (final InterfaceAddress interfaceAddress : list) {
                    InetAddress inetAddress = interfaceAddress.getAddress();
                    int len = inetAddress.getAddress().length;
                    if (len == 4) {
                        res.add(inetAddress);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Fetches ipFind's page with the given client and returns true only when the IP extracted by
     * ipFind's pattern contains myip, which is how pages are qualified when proxy is null. With a
     * proxy, the URL scheme picks whether plain or SSL results are recorded, and a readable page's
     * body is checked for myip to mark the proxy not anonymous or anonymous. Each outcome appends
     * a short text to debug_msgs.
     */
    private boolean checkAnonymity(DefaultHttpClient httpclient, MyProxy proxy, String myip, StringBuffer debug_msgs, IpFind ipFind) {
        boolean result = false;
        boolean is_ssl = ipFind.url.startsWith("https://");
        String protocol = is_ssl? "HTTPS" : "HTTP";
        d("against: " + ipFind.url);
        try {
            HttpGet request = new HttpGet(ipFind.url);
            HttpResponse response = httpclient.execute(request);
            if (response != null) {
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int code = statusLine.getStatusCode();
                // Only 2xx responses are read; any other status is recorded as a failure with the
                // status line.
                if (code >= 200 && code < 300) {
                    String data = EntityUtils.toString(entity, HTTP.UTF_8);
                    if (data != null) {
                        // With the own IP unknown no anonymity is recorded, though success or
                        // failure still is.
                        if (myip != null) {
                            if (data.contains(myip)) {
                                if (proxy != null) {
                                    if (!is_ssl) {
                                        proxy.addAnonymityPlain(MyProxy.Anonymity.NOT_ANONYMOUS);
                                    } else {
                                        proxy.addAnonymitySsl(MyProxy.Anonymity.NOT_ANONYMOUS);
                                    }
                                }
                            } else {
                                if (proxy != null) {
                                    if (!is_ssl) {
                                        proxy.addAnonymityPlain(MyProxy.Anonymity.IS_ANONYMOUS);
                                    } else {
                                        proxy.addAnonymitySsl(MyProxy.Anonymity.IS_ANONYMOUS);
                                    }
                                }
                            }
                        }
                        String found_ip = null;
                        Matcher m = ipFind.ip_pattern.matcher(data);
                        if (m.find()) {
                            found_ip = m.group(1);
                        }
                        if (found_ip != null) {
                            d("myip=" + myip + ", found_ip=" + found_ip);
                            result = myip != null && found_ip.contains(myip);
                            // a found value of implausible length is ignored silently
                            if (found_ip.length() > 7 && found_ip.length() < 20) {
                                if (proxy != null) {
                                    if (is_ssl) {
                                        proxy.setConnectSuccess();
                                    } else {
                                        proxy.setPlainSuccess();
                                    }
                                }
                                // This "request from:" text is what OK_PATTERN later colors green
                                // in the log.
                                debug_msgs.append(" " + protocol + " request from: " + found_ip);
                            }
                        } else {
                            if (proxy != null) {
                                if (is_ssl) {
                                    proxy.setConnectFail();
                                } else {
                                    proxy.setPlainFail();
                                }
                            }
                            // " HTTP: " followed by a status line such as "HTTP/1.1 200 OK"
                            // contains "HTTP: HTTP", which FAIL_PATTERN colors red.
                            debug_msgs.append(" " + protocol + ": " + statusLine.toString());
                        }
                    } else {
                        debug_msgs.append(" " + protocol + ": " + statusLine.toString());
                        // A missing body counts against the proxy only when the device seems
                        // online, so a local outage does not mark proxies bad.
                        if (proxy != null && isNetworkConnected()) {
                            if (is_ssl) {
                                proxy.setConnectFail();
                            } else {
                                proxy.setPlainFail();
                            }
                        }
                    }
                } else {

                    debug_msgs.append(" " + protocol + ": " + statusLine.toString());
                    if (proxy != null) {
                        if (is_ssl) {
                            proxy.setConnectFail();
                        } else {
                            proxy.setPlainFail();
                        }
                    }
                }
            } else {
                debug_msgs.append(" " + protocol + ": NULL");
                if (proxy != null && isNetworkConnected()) {
                    if (is_ssl) {
                        proxy.setConnectFail();
                    } else {
                        proxy.setPlainFail();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            debug_msgs.append(" " + protocol + ": " + exceptionMessage(e));
            if (proxy != null) {
                if (is_ssl) {
                    proxy.setConnectFail();
                } else {
                    proxy.setPlainFail();
                }
            }
        }
        return result;
    }

    /**
     * Probes each HTTP candidate directly, without a proxy, and keeps those that echo the own IP.
     * The finished list is published in one assignment. If getMyIp yields null every check returns
     * false and the list ends up empty.
     */
    final void fillWorkingIpFindsHttp() {
        String myip = getMyIp();
        DefaultHttpClient httpclient = TestProxyUtils.getClient();
        List<IpFind> l = new ArrayList<IpFind>();
        for(IpFind ipFind: ipFindsHttp) {
            StringBuffer debug_msgs = new StringBuffer();
            if (checkAnonymity(httpclient, null, myip, debug_msgs, ipFind)) {
                l.add(ipFind);
                d("find http IP test: " + ipFind.url);
            }
        }
        workingIpFindsHttp = l;
    }

    /**
     * HTTPS counterpart of fillWorkingIpFindsHttp, using one client for all candidates.
     */
    final void fillWorkingIpFindsHttps() {
        String myip = getMyIp();
        List<IpFind> l = new ArrayList<IpFind>();
        DefaultHttpClient httpclient = TestProxyUtils.getClient();
        for(IpFind ipFind: ipFindsHttps) {
            StringBuffer debug_msgs = new StringBuffer();
            if (checkAnonymity(httpclient, null, myip, debug_msgs, ipFind)) {
                l.add(ipFind);
                d("find https IP test: " + ipFind.url);
            }
        }
        workingIpFindsHttps = l;
    }

    /**
     * Synchronized so concurrent proxy tests share a single lookup. With lastMyIpTest at 0 the
     * first call always queries; after a success at time T, calls until T plus 100 minutes return
     * the cached value. When a lookup finds nothing, the previous myIp is kept.
     */
    public static synchronized String getMyIp() {
        // a known IP is reused for up to 100 minutes, lookups are retried at most every 10 minutes
        long timeout_ip = 10*60*1000;
        final long cur = System.currentTimeMillis();
        long last = cur - lastMyIpTest;
        if (myIp != null && last < 10*timeout_ip) return myIp;
        // Within 10 minutes of the last attempt the current value is returned even if it is still
        // null.
        if (last < timeout_ip) return myIp;
        // While the device's Wi-Fi proxy is set the lookup is skipped and lastMyIpTest is left
        // unchanged, so the check and the log line repeat on each call.
        if (sIsWifiProxySet && isWiFiConnected) {
            LogBuffer.logInfo("unable to detect My IP. Please set \"Direct Wifi\"", LogBuffer.INFO);
            return myIp;
        }
        // The timestamp is taken before the request, so a failed lookup also waits the 10-minute
        // retry interval.
        lastMyIpTest = cur;
        DefaultHttpClient httpclient = TestProxyUtils.getClient();
        try {
            HttpGet request = new HttpGet("http://rosinstrument.com/x/acc");
            HttpResponse response = httpclient.execute(request);
            if (response != null) {
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int code = statusLine.getStatusCode();
                if (code >= 200 && code < 300) {
                    String data = EntityUtils.toString(entity, HTTP.UTF_8);
                    // The page must contain the marker comment before the regex is tried, so an
                    // unrelated 2xx page leaves myIp untouched.
                    if (data != null && data.contains("<!--=====-->")) {
                        Matcher m = requestFrom.matcher(data);
                        if (m.find()) {
                            myIp = m.group(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        LogBuffer.logInfo("my IP=" + myIp, LogBuffer.INFO);
        return myIp;
    }

    public static void forgetGlobalIpCached() {
        myIp = null;
        lastMyIpTest = 0;
    }

    /**
     * A cached Wi-Fi connection answers true without querying the connectivity service.
     */
    public static boolean isNetworkConnected() {
        if (isWiFiConnected) return true;
        return isNetworkAvailable();
    }

    public void testProxy(View v) {
        if (sService != null) {
            d(sService.toString());
        }
        testProxy();
    }

    /**
     * Tests the local service's own proxy on loopback; with a null MyProxy, checkAnonymity records
     * nothing and only the log text results.
     */
    public void testProxy() {
        String proxy = "127.0.0.1";
        testProxy(proxy, sPortConnected, null);
    }

    /**
     * Runs only when the device supports proxy settings and Wi-Fi is connected; the settings
     * change is made on a new non-daemon thread, and sIsWifiProxySet is not changed here.
     */
    public static void disableWifiProxy() {
        if (runningSetOfWifiProxy) return;
        if (isDeviceCanProxy() && isWiFiConnected) {
            final Runnable r = new Runnable() {
                public void run() {
                    LogBuffer.logToast("Reset Wifi Proxy settings..");
                    getProxySettings().setWifiNoProxy();
                }
            };
            final Thread t = new Thread(r);
            t.setDaemon(false);
            t.start();
        }
    }

    /**
     * Also requires at least one proxy in the list and a started service; otherwise a toast
     * explains what is missing.
     */
    public static void enableWifiProxy() {
        if (runningSetOfWifiProxy) return;
        if (isDeviceCanProxy() && isWiFiConnected) {
            ProxyList proxyList = TabFragment.getProxyList();
            if (proxyList != null && proxyList.size() >= 1) {
                if (sServiceStarted) {
                    final Runnable r = new Runnable() {
                        public void run() {
                            LogBuffer.logToast("Configure Wifi Proxy settings..");
                            getProxySettings().setWifiProxy();
                        }
                    };
                    final Thread t = new Thread(r);
                    t.setDaemon(false);
                    t.start();
                } else {
                    showToast("Not started. Start ProxyBattery service first.");
                }
            } else {
                showToast("Proxy list not initialized. WiFi proxy not set.");
            }
        }
    }

    public void enableWifiProxy(View v) {
        enableWifiProxy();
    }

    public void disableWifiProxy(View v) {
        disableWifiProxy();
    }

    public void offWifiProxy() {
        if (sIsWifiProxySet) {
           disableWifiProxy();
        }
    }

    /**
     * Reads the device's actual HTTP proxy setting; any exception, or a missing ProxySettings, is
     * reported as not set.
     */
    public static boolean isWiFiProxySet() {
        boolean is_set = false;
        ProxySettings ps = getProxySettings();
        if (ps != null) {
            try {
                is_set = ps.getHttpProxy() != null;
            } catch (Exception e) {

            }
        }
        return is_set;
    }

    public static void setWifiProxySet() {
        sIsWifiProxySet = isWiFiProxySet();
    }

    /**
     * The click handlers below act on tab 1's fragment and do nothing until that tab's view has
     * been restored.
     */
    public void clearLog(View v) {
        d("clearLog");
        LogBuffer.clear();
    }

    public void copyProxyList(View v) {
        d("copyProxyList");
        if (mFragments[1] != null) mFragments[1].copyProxyList();
    }

    public void loadProxyList(View v) {
        d("loadProxyList");
        if (mFragments[1] != null) mFragments[1].loadProxyList(false);
    }

    public void setDefaultHttpTestPage(View v) {
        TabFragment.setDefaultHttpTestPage();
    }

    public void setDefaultHttpsTestPage(View v) {
        TabFragment.setDefaultHttpsTestPage();
    }

    public void pasteProxyList(View v) {
        d("pasteProxyList");
        if (mFragments[1] != null) mFragments[1].pasteProxyList();
    }

    public void emptyProxyList(View v) {
        d("emptyProxyList");
        if (mFragments[1] != null) mFragments[1].emptyProxyList();
    }

    public void clearBadProxies(View v) {
        d("clearBadProxies");
        if (mFragments[1] != null) mFragments[1].clearBadProxies();
    }

    public void clearOldStat(View v) {
        d("clearOldStat");
        if (mFragments[1] != null) mFragments[1].clearOldStat();
    }

    public static String getProxyListTabTitle() {
        return TabFragment.getProxyListTitle();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static final String IP4PATTERN = "(\\d+\\.\\d+\\.\\d+\\.\\d+)";

    public void testHttpTestPage(View v) {
        TabFragment.testHttpTestPage();
    }

    public void testHttpsTestPage(View v) {
        TabFragment.testHttpsTestPage();
    }

    /**
     * Clicks arrive on the UI thread, where runOnUiThread runs r at once, so old statistics are
     * cleared before testProxyList starts.
     */
    public void testProxyList(View v) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mFragments[1].clearOldStat();
            }
        };
        runOnUiThread(r);
        mFragments[1].testProxyList();
    }

    public void testProxy(MyProxy proxy) {
        String host = proxy.getHost();
        int port = proxy.getPort();
        testProxy(host, port, proxy);
    }

    /**
     * The test button is disabled on the UI thread, the test runs on a new thread with a toast,
     * and the finally block re-enables the button even when the test throws; exceptions are
     * otherwise swallowed.
     */
    public void testProxy(final String host, final int port, final MyProxy proxy) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                TabFragment.disableTestButton();
            }
        };
        runOnUiThread(r);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    testProxyHere(host, port, proxy, true);
                } catch (Exception e) {
                } finally {
                    TabFragment.enableTestButton();
                }
            }
        }
        );
        t.start();

    }

    /**
     * Runs the test synchronously without a toast; it makes blocking network calls, so callers
     * must be off the UI thread.
     */
    public void testProxyHere(MyProxy proxy) {
        String host = proxy.getHost();
        int port = proxy.getPort();
        testProxyHere(host, port, proxy, false);
    }

    /**
     * Runs an HTTP check then an HTTPS check, each with a fresh client routed through host:port,
     * both compared against the same own IP. After both checks the list view is refreshed, the
     * combined messages are logged, and the proxy's anonymity is stored through ProxyAnonHelper.
     */
    public void testProxyHere(final String host, final int port, MyProxy proxy, boolean is_toast) {
        DefaultHttpClient httpclient = TestProxyUtils.getClient();
        httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        String myip = BatteryActivity.getMyIp();
        StringBuffer debug_msgs = new StringBuffer();
        IpFind ipFind = null;
        if (workingIpFindsHttp != null && workingIpFindsHttp.size() > 0) {
            // Picks a working page at random: with 3 entries, Math.random() of 0.7 gives 2.1,
            // truncated to index 2.
            ipFind = workingIpFindsHttp.get((int) (Math.random() * workingIpFindsHttp.size()));
        } else {
            // The first candidate serves until a fill completes; a fill is started only while the
            // list is still null, so an empty result is not retried.
            ipFind = ipFindsHttp.get(0);
            if (workingIpFindsHttp == null) {
                final Runnable r = new Runnable() {
                    public void run() {
                        fillWorkingIpFindsHttp();
                    }
                };
                final Thread t = new Thread(r);
                t.start();
            }
        }
        checkAnonymity(httpclient, proxy, myip, debug_msgs, ipFind);
        httpclient = TestProxyUtils.getClient();
        httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        if (workingIpFindsHttps != null && workingIpFindsHttps.size() > 0) {
            ipFind = workingIpFindsHttps.get((int) (Math.random() * workingIpFindsHttps.size()));
        } else {
            ipFind = ipFindsHttps.get(0);
            if (workingIpFindsHttps == null) {
                final Runnable r = new Runnable() {
                    public void run() {
                        fillWorkingIpFindsHttps();
                    }
                };
                final Thread t = new Thread(r);
                t.start();
            }
        }
        checkAnonymity(httpclient, proxy, myip, debug_msgs, ipFind);
        TabFragment.updateProxyListView();
        String s = debug_msgs.toString();
        if (is_toast) {
            logToast(s, proxy);
        } else {
            logInfo(s, proxy);
        }
        ProxyAnonHelper.insertOrUpdate(proxy);
    }

    public void startService() {
        Intent intent = new Intent(this, ProxyService.class);
        intent.putExtra(ProxyService.EXTRA_USER_AGENT, mUserAgent);
        startService(intent);
        bind();
    }

    public void stopService() {
        offWifiProxy();
        unbind();
        stopService(new Intent(this, ProxyService.class));
    }

    public void startProxy(View v) {
        startService();
    }

    public void stopProxy(View v) {
        stopService();
    }

    public void stopAllTests(View v) {
        ProxyList.stopAllRunningTestTasks();
    }

    /**
     * New text goes above old: with "B" shown, prepending "A" leaves "A\nB".
     */
    final void prependLogView(CharSequence text) {
        CharSequence old_text = mLogView.getText();
        mLogView.setText(text);
        mLogView.append("\n");
        if (old_text != null) mLogView.append(old_text);
    }

    /**
     * resume_message true replaces the whole text; false prepends. A fresh lookup of the view also
     * clears the pause flag.
     */
    final void setLogMessage(String message, boolean resume_message) {
        if (mLogView == null) {
            isLogPaused = false;
            mLogView = (TextView) getView(2, R.id.logview);
            if (mLogView != null) {
                mLogView.setOnClickListener(mOnLogViewClickListener);
            }
        }
        if (mLogView != null && !isLogPaused) {
            Spannable sp = colorText(message);
                if (resume_message) {
                    mLogView.setText(sp);
                } else {
                    prependLogView(sp);
                }
        }
    }

    /**
     * The pause notice is prepended through prependLogView directly, so it appears even though
     * setLogMessage ignores messages while paused.
     */
    public View.OnClickListener mOnLogViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isLogPaused = !isLogPaused;
            prependLogView(isLogPaused ? PAUSE_MSG : RESUME_MSG);
        }
    };

    /**
     * Posts to the UI thread because log messages can arrive from worker threads.
     */
    @Override
    public void updateMessage(final String submessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Messages arriving while another tab is shown, or while paused, are dropped from
                // the view, not queued. The message is the whole log, so it replaces the view's text.
                if (mViewPager.getCurrentItem() == 2 && !isLogPaused) setLogMessage(submessage, true);
            }
        });
    }

    /**
     * ViewPager clamps item 3 to the last position, 2, which is the log tab; logging is then
     * switched to DEBUG if it was disabled or above MINIMAL.
     */
    final void switchToLogTab() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(3, true);
            setDebugLogLevelIfDisabled();
        }
    }

    
    /**
     * Marks the service started only when it reports isConnected(), picks up its port, and, on
     * Wi-Fi, reapplies the saved sIsWifiProxySet whenever it differs from the device's actual
     * setting, so the saved flag decides. The status text is the service's toString or
     * "disconnected". It runs from both service callbacks and whenever tab 0's view is restored.
     */
    public static void setConnectedStatus() {
        d("setconnectedstatus");
        sServiceStarted = sService != null;
        String running = "disconnected";
        if (sService != null) {
            sServiceStarted = sService.isConnected();
            if (sServiceStarted) {
                sPortConnected = sService.getPortConnected();
                if (isDeviceCanProxy() && isWiFiConnected() && sIsWifiProxySet != isWiFiProxySet()) {
                    if (sIsWifiProxySet) {
                        enableWifiProxy();
                    } else {
                        disableWifiProxy();
                    }
                }
            }
            running = sService.toString();
        }
        TabFragment.setConnectedStatus(running);
    }


    public void notifyPageAdapterDataSetChanged() {
        if (mSectionsPagerAdapter != null) mSectionsPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Prints the trace into memory, sends it in a new task with a custom action under the "trace"
     * extra, then ends the process with status 1.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        Intent intent = new Intent();

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(os);
        e.printStackTrace(ps);

        String text = os.toString();
        intent.putExtra("trace", text);

        intent.setAction("by.obredex.proxybattery.SEND_LOG");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        System.exit(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Exit stops running tests, turns off the Wi-Fi proxy if set, stops the service and closes
     * both databases before leaving through onBackPressed; the superclass result is still
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_exit) {
            ProxyList.stopAllRunningTestTasks();
            stopService();
            ProxyDbHelper.closeDb();
            ProxyAnonHelper.closeDb();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_ATTACH_DATA)) {
            d("new intent: attach data");
        }
    }

    /**
     * Both database helpers are closed when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        ProxyDbHelper.closeDb();
        ProxyAnonHelper.closeDb();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
        d("saveinstancestate sServiceStarted=" + sServiceStarted);
    }

    /**
     * A bundle, present after recreation, supplies the log buffer, test pages and Wi-Fi flag;
     * without one they come from the activity's preferences. Either way the current static flag is
     * the default when the key is absent.
     */
    public void restoreState(Bundle savedInstanceState) {
        d("main restore state bundle=" + savedInstanceState);
        boolean is_wifi_proxy_set = sIsWifiProxySet;
        if (savedInstanceState != null) {
            Serializable obj = savedInstanceState.getSerializable(LOG_BUFFER);
            if (obj != null && obj instanceof CircularBuffer) {
                CircularBuffer buffer = (CircularBuffer) obj;
                // With a non-null buffer the size argument is not used; the buffer's own size is
                // taken.
                setLogBufferContent(buffer, 0);
            }
            TestPage.restoreTestPages(savedInstanceState, null);
            is_wifi_proxy_set = savedInstanceState.getBoolean(WIFI_PROXY_SET, is_wifi_proxy_set);
        } else {
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            TestPage.restoreTestPages(null, sp);
            is_wifi_proxy_set = sp.getBoolean(WIFI_PROXY_SET, is_wifi_proxy_set);
        }
        sIsWifiProxySet = is_wifi_proxy_set;
    }

    /**
     * A null bundle means a write to preferences, committed synchronously, as onStop does; only
     * the bundle path also stores the log buffer.
     */
    public void saveState(Bundle outState) {
        d("main save state bundle=" + outState);
        if (outState != null) {
            outState.putBoolean(SERVICE_STARTED, sServiceStarted);
            outState.putBoolean(WIFI_PROXY_SET, sIsWifiProxySet);
            CircularBuffer buffer = LogBuffer.getBuffer();
            if (buffer != null) outState.putSerializable(LOG_BUFFER, buffer);
            TestPage.saveTestPages(outState, null);
        } else {
            SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
            TestPage.saveTestPages(null, ed);
            ed.putBoolean(SERVICE_STARTED, sServiceStarted);
            ed.putBoolean(WIFI_PROXY_SET, sIsWifiProxySet);
            ed.commit();
        }
    }

    /**
     * Starts and binds the service each time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        startService();
        ScheduleReceiver.setReceiverContext(this);
    }

    /**
     * Unbinding before saving leaves the started service running; the preference write keeps the
     * test pages and flags for the next fresh start.
     */
    @Override
    public void onStop() {
        unbind();
        saveState(null);
        super.onStop();
    }

    /**
     * Records the tab's view and fragment and clears mLogView so setLogMessage finds the new
     * TextView; tab 0 refreshes the connection status and tab 2 refreshes the log.
     */
    @Override
    public void rootViewRestored(Fragment fragment, int position) {
        mViews[position] = fragment.getView();
        mFragments[position] = (TabFragment) fragment;
        mLogView = null;
        switch (position) {
            case 0:
                setConnectedStatus();
                break;
            case 2:
                LogBuffer.logInfo(null);
                break;
        }
    }

    public WifiInfo getWiFiInfo() {
        WifiInfo wifi_info = null;
        WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            wifi_info = manager.getConnectionInfo();
        }
        return wifi_info;
    }

    /**
     * Returns the Wi-Fi network's info, which can be null on devices without Wi-Fi.
     */
    public NetworkInfo getWFNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public void updateProxyListViewWithSort() {
        if (mFragments[1] != null) TabFragment.updateProxyListViewWithSort();
    }

    public void updateProxyListView() {
        if (mFragments[1] != null) TabFragment.updateProxyListView();
    }

    /**
     * Returns null while tab n's view has not been recorded or lacks the id.
     */
    private View getView(int n, int res_id) {
        View v = null;
        if (mViews[n] != null) v = mViews[n].findViewById(res_id);
        return v;
    }

    /**
     * Does nothing while no service is bound.
     */
    public static void updateNotification() {
        if (sService!= null) {
            sService.updateNotification();
        }
    }

    public void redrawProxyList() {
        if (mFragments[1] != null) TabFragment.updateProxyListViewWithSort();
    }


    /**
     * A null buffer creates content of the given size; otherwise the given buffer is adopted. In
     * both cases the resulting size is mirrored into TabFragment.sLogBufferSize.
     */
    public  void setLogBufferContent(CircularBuffer b, int size) {
        if (b == null) {
            LogBuffer.setContent(this, size);
            TabFragment.sLogBufferSize = size;
        } else {
            LogBuffer.setContent(this, b);
            TabFragment.sLogBufferSize = b.size();
        }
    }

    /**
     * Pairs an echo page with the regex whose group 1 captures the IPv4 text; the URL's scheme
     * decides whether results count as plain or SSL.
     */
    private static class IpFind {
        String url;
        Pattern ip_pattern;

        IpFind(String url, Pattern ip_pattern) {
            this.url = url;
            this.ip_pattern = ip_pattern;
        }
    }

}
