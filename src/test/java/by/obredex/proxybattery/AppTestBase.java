/*
 * Shared JUnit base for the app's Robolectric tests. Before each test it makes sure the stub
 * servers run in a separate JVM, builds a Device and starts BatteryActivity, then waits until the
 * status tab reports listening. After each test it stops test tasks, lets the device tear down the
 * service, and resets the static fields of ProxyList, TabFragment, BatteryActivity, LogBuffer,
 * TestPage and the three DB helpers. Helpers drive the UI as a user would, by tapping views found
 * by their text, pasting lists and choosing row actions. Each step pumps the main looper through
 * Device.waitFor so that posted work runs.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import by.obredex.proxybattery.db.ProxyAnonHelper;
import by.obredex.proxybattery.db.ProxyDbHelper;
import by.obredex.proxybattery.db.ProxyStatHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the stand-ins and the app as the launcher does, and puts the app's statics back after
 * each test, since one class loader serves many tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Device device;
    protected ActivityController<BatteryActivity> controller;
    protected BatteryActivity activity;

    /**
     * The stub servers count as up only when every one of these ports accepts a connection.
     */
    private static final int[] STUB_PORTS = {80, 443, stubs.Stubs.ANONYMOUS_PROXY_PORT, stubs.Stubs.NOT_ANONYMOUS_PROXY_PORT};

    /**
     * Starts the stand-ins of stubs/ in a JVM of their own, as separate machines, unless they
     * answer already; they end with this JVM.
     */
    public static synchronized void startStubs() throws Exception {
        // Stubs already running, for example from an earlier test class in this JVM, are reused;
        // the method is synchronized so that two concurrent callers cannot both launch a process.
        if (stubsAnswer()) return;
        // The jdk.net.hosts.file property makes the child JVM resolve names from stubs/hosts, and
        // all of its output goes to target/stubs.log.
        Process stubs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=stubs/hosts", "-cp", "target/test-classes", "stubs.Stubs")
                .redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
        // Polls up to 100 times at 100 ms, about ten seconds in all, before the final assert fails
        // and points to the log.
        for (int i = 0; i < 100 && !stubsAnswer(); i++) Thread.sleep(100);
        assertTrue("the stand-ins do not answer, see target/stubs.log", stubsAnswer());
    }

    private static boolean stubsAnswer() {
        for (int port : STUB_PORTS) {
            // A successful connect is enough; try-with-resources closes the socket straight away.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // answers
            } catch (IOException e) {
                // A single refused port means the stubs are not all up.
                return false;
            }
        }
        return true;
    }

    @Before
    public void startApp() throws Exception {
        startStubs();
        device = new Device();
        controller = Robolectric.buildActivity(BatteryActivity.class).setup();
        activity = controller.get();
        // Waits up to ten seconds for the status text to start with "listening", which marks the
        // app as ready.
        assertTrue(waitFor(10000, () -> text(TabFragment.TAB_STATUS, R.id.status).startsWith("listening")));
    }

    @After
    public void resetApp() {
        // Tasks are stopped and then awaited, for up to twenty seconds, before the statics below
        // are cleared, so no worker still uses them.
        ProxyList.stopAllRunningTestTasks();
        waitFor(20000, () -> ProxyList.tasksRun() == 0);
        // serve carries out pending stop and unbind requests; a service still alive afterwards is
        // destroyed, so the next test builds a fresh one.
        device.serve();
        if (device.service != null) device.service.destroy();
        // Removes the handler the activity installed, so a crash in a later test is not routed
        // through this test's activity.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ProxyList list = TabFragment.getProxyList();
        // The ProxyList returned by TabFragment is static and lives across tests, so its fields
        // are emptied one by one.
        list.mProxyMap.clear();
        list.mapKeys = new String[0];
        list.mAdapterDataList.clear();
        list.mTestListResponse = null;
        list.cachedProxyLists = null;
        TabFragment.isRemoveBadProxies = false;
        TabFragment.isBackgroundTestEnabled = false;
        TabFragment.isBackgroundTestForAnyNetwork = false;
        BatteryActivity.sService = null;
        BatteryActivity.sBound = false;
        BatteryActivity.sServiceStarted = false;
        BatteryActivity.sProxySettings = null;
        BatteryActivity.sIsWifiProxySet = false;
        BatteryActivity.isLogPaused = false;
        BatteryActivity.workingIpFindsHttp = null;
        BatteryActivity.workingIpFindsHttps = null;
        BatteryActivity.forgetGlobalIpCached();
        LogBuffer.setLevel(LogBuffer.DEBUG);
        TestPage.setDefaultTestPage();
        // Closing the helpers lets the next test open them afresh.
        ProxyDbHelper.closeDb();
        ProxyStatHelper.closeDb();
        ProxyAnonHelper.closeDb();
    }

    protected boolean waitFor(long millis, BooleanSupplier condition) {
        return device.waitFor(millis, condition);
    }

    /**
     * Shows the tab and clicks the view of its page that shows the text, as a user's tap does.
     */
    protected void click(int tab, String text) {
        activity.mViewPager.setCurrentItem(tab, false);
        // A zero wait still runs one pass of serve and the looper, so the page switch settles
        // before the view is searched.
        waitFor(0, () -> true);
        View view = find(activity.mViews[tab], text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        // Same single pass, so the click's posted work and any service requests it made are
        // carried out.
        waitFor(0, () -> true);
    }

    /**
     * Depth-first search returning the first TextView whose text matches exactly, case included;
     * visibility is not checked, and the result is null if nothing matches.
     */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The loop condition also stops at a leaf, since a view that is not a ViewGroup has no
        // children to walk.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected String text(int tab, int id) {
        return ((TextView) activity.mViews[tab].findViewById(id)).getText().toString();
    }

    protected ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Pastes the proxies through the list tab's Paste button and waits until the list holds them.
     */
    protected void pasteList(String... hostPorts) {
        clipboard().setPrimaryClip(ClipData.newPlainText("list", String.join("\n", hostPorts)));
        click(TabFragment.TAB_PROXY_LIST, "Paste");
        // The wait ends when the number of keys equals the number of entries given.
        assertTrue(waitFor(5000, () -> TabFragment.getProxyList().mapKeys.length == hostPorts.length));
    }

    /**
     * Taps the list tab's row, then the action of the dialog that opens.
     */
    protected void rowAction(int position, String action) {
        activity.mViewPager.setCurrentItem(TabFragment.TAB_PROXY_LIST, false);
        ListView list = (ListView) activity.mViews[TabFragment.TAB_PROXY_LIST].findViewById(R.id.proxy_list);
        // The clicked view is passed as null, and the position doubles as the item id.
        list.performItemClick(null, position, position);
        waitFor(0, () -> true);
        List<String> actions = Arrays.asList(activity.getResources().getStringArray(R.array.proxy_item_actions));
        // The action is found by its label in the string array, so the dialog's items must follow
        // that array's order; an unknown label gives index -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(actions.indexOf(action));
        waitFor(0, () -> true);
    }

    protected MyProxy proxy(String hostPort) {
        // Null if no proxy has that key.
        return (MyProxy) TabFragment.getProxyList().mProxyMap.get(hostPort);
    }

    protected String log() {
        // Gives the log buffer's text as toString_reverse returns it, which the tests search with
        // contains.
        return LogBuffer.getBuffer().toString_reverse();
    }
}
