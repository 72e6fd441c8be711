/*
 * Drives the proxy-list tab through its buttons and per-row actions, then checks the ProxyList,
 * the adapter, the page title, the clipboard and the database rows that result. The helpers build
 * on each other. loadStubList fills the list from the list server with the three local proxies.
 * testList runs tests on the whole list and waits until no task runs and the dead proxy is marked
 * dead. pasteList, inherited, seeds any list. List work finishes off the test thread, so checks
 * poll with waitFor under a timeout. The background-test cases advance the periodic tests
 * handler's looper so scheduled runs come due without real waiting.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import by.obredex.proxybattery.db.ProxyAnonHelper;
import by.obredex.proxybattery.db.ProxyDbHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ProxyListTabTest extends AppTestBase {

    /**
     * Each address is a local port served by the stubs package. STUB_LIST is a set, so the
     * comparisons below ignore the list's order.
     */
    private static final String ANONYMOUS = "127.0.0.1:" + stubs.Stubs.ANONYMOUS_PROXY_PORT;
    private static final String NOT_ANONYMOUS = "127.0.0.1:" + stubs.Stubs.NOT_ANONYMOUS_PROXY_PORT;
    private static final String DEAD = "127.0.0.1:" + stubs.Stubs.DEAD_PROXY_PORT;
    private static final Set<String> STUB_LIST = new HashSet<String>(Arrays.asList(ANONYMOUS, NOT_ANONYMOUS, DEAD));

    private ProxyList list() {
        return TabFragment.getProxyList();
    }

    /**
     * Copies mapKeys into a set on each call, so it reflects the list as it is now and compares
     * with STUB_LIST whatever the order.
     */
    private Set<String> keys() {
        return new HashSet<String>(Arrays.asList(list().mapKeys));
    }

    /**
     * Reads the first item of the primary clip and splits it on newlines, so the copied text is
     * expected to hold one proxy per line. A trailing newline adds no element, because split drops
     * trailing empty strings.
     */
    private Set<String> clipboardLines() {
        return new HashSet<String>(Arrays.asList(clipboard().getPrimaryClip().getItemAt(0).getText().toString().split("\n")));
    }

    private void loadStubList() {
        click(TabFragment.TAB_PROXY_LIST, "Load");
        assertTrue(waitFor(10000, () -> keys().equals(STUB_LIST)));
    }

    private void testList() {
        click(TabFragment.TAB_PROXY_LIST, "Test list");
        // Testing counts as finished only when no task runs and the dead proxy has failed both
        // plain and CONNECT. A test that has not started yet therefore cannot end the wait early.
        assertTrue(waitFor(30000, () -> ProxyList.tasksRun() == 0 && proxy(DEAD).is_dead_plain() && proxy(DEAD).is_dead_connect()));
    }

    @Test
    public void loadCopyEmptyAndPasteTheList() {
        loadStubList();
        // The second page's title carries the count in parentheses; three proxies give "Proxy list
        // (3)".
        assertTrue(waitFor(5000, () -> TabFragment.sProxyListAdapter.getCount() == 3
                && activity.mSectionsPagerAdapter.getPageTitle(1).equals("Proxy list (3)")));
        click(TabFragment.TAB_PROXY_LIST, "Copy");
        assertEquals(STUB_LIST, clipboardLines());
        click(TabFragment.TAB_PROXY_LIST, "Empty");
        assertTrue(waitFor(5000, () -> list().size() == 0 && TabFragment.sProxyListAdapter.getCount() == 0));
        // Emptying the list leaves the clipboard untouched, so the paste below restores the same
        // three entries.
        assertEquals(STUB_LIST, clipboardLines());
        click(TabFragment.TAB_PROXY_LIST, "Paste");
        assertTrue(waitFor(5000, () -> keys().equals(STUB_LIST)));
    }

    @Test
    public void clearBadProxiesKeepsThemOutOfLoadsAndClearStatEmptiesTheCounts() {
        loadStubList();
        testList();
        click(TabFragment.TAB_PROXY_LIST, "Clear bad");
        // A cleared proxy leaves the list while its database row stays. The next load relies on
        // that row to keep it out.
        assertTrue(waitFor(5000, () -> !keys().contains(DEAD) && ProxyDbHelper.get(DEAD) != null));
        click(TabFragment.TAB_PROXY_LIST, "Load");
        // The log reports new proxies against those loaded. It reads 0 of 3 because the two good
        // proxies are already listed and the cleared one is skipped, so the list keeps 2 entries.
        assertTrue(waitFor(10000, () -> log().contains("loaded new proxies: 0/3")));
        assertEquals(2, list().size());
        assertTrue(proxy(ANONYMOUS).getSuccessCount() > 0);
        click(TabFragment.TAB_PROXY_LIST, "Clear stat");
        // Clear stat is checked without waiting, so its effect on the counts must be visible as
        // soon as the click returns.
        assertEquals(0, proxy(ANONYMOUS).getSuccessCount());
        assertEquals(0, proxy(ANONYMOUS).getConnectSuccessCount());
    }

    @Test
    public void testingTheListScoresAndReordersIt() {
        pasteList(DEAD, ANONYMOUS);
        testList();
        assertTrue(proxy(ANONYMOUS).getSuccessCount() > 0 && proxy(ANONYMOUS).getConnectSuccessCount() > 0);
        // The dead proxy ends with exactly three failures, the count at which RulesTest shows a
        // proxy turning dead.
        assertEquals(3, proxy(DEAD).getFailCount());
        // After scoring, the working proxy sorts first and the dead one becomes adapter row 1. The
        // row's "host_port" value is the MyProxy object itself, so it is compared by identity.
        assertTrue(waitFor(5000, () -> list().mapKeys[0].equals(ANONYMOUS)
                && ((Map) TabFragment.sProxyListAdapter.getItem(1)).get("host_port") == proxy(DEAD)));
    }

    private void enableBackgroundTests() {
        click(TabFragment.TAB_STATUS, "Background tests");
        assertTrue(TabFragment.isBackgroundTestEnabled);
        // Advancing the periodic handler's looper by 61 seconds lets the pending scheduled run
        // fire at once.
        shadowOf(ProxyList.getPeriodicTestsHandler().getLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void backgroundTestsRunOnWifiAndStopAllTestsEndsThem() {
        pasteList(ANONYMOUS);
        enableBackgroundTests();
        assertTrue(waitFor(20000, () -> proxy(ANONYMOUS).getSuccessCount() > 0));
        click(TabFragment.TAB_PROXY_LIST, "Stop tests");
        // Stopping tests drops the periodic handler thread, so the static field reads null.
        assertNull(ProxyList.mPeriodicTestsHandlerThread);
    }

    @Test
    public void backgroundTestsSkipOtherNetworksUnlessAsked() {
        pasteList(ANONYMOUS);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as disconnected, so background tests start while the device is on no Wi-Fi
        // network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        enableBackgroundTests();
        // A condition that is never true makes waitFor just pause 2 seconds. This gives a run the
        // chance to start before the checks that none did.
        waitFor(2000, () -> false);
        assertEquals(0, ProxyList.tasksRun());
        assertEquals(0, proxy(ANONYMOUS).getSuccessCount());
        click(TabFragment.TAB_STATUS, "Background tests on any network");
        // Once any network is allowed, advancing 31 minutes brings the next scheduled run due.
        shadowOf(ProxyList.getPeriodicTestsHandler().getLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(waitFor(20000, () -> proxy(ANONYMOUS).getSuccessCount() > 0));
    }

    @Test
    public void rowActionsChangeImportanceEditShowInfoAndRemove() {
        pasteList(ANONYMOUS, NOT_ANONYMOUS, DEAD);
        // The row index is looked up because the pasted order need not be kept.
        int row = Arrays.asList(list().mapKeys).indexOf(DEAD);
        rowAction(row, "Importance");
        // One Importance step makes the proxy IMPORTANCE_IMPORTANT. Its row then moves to the top
        // and shows the battery icon.
        assertEquals(MyProxy.IMPORTANCE_IMPORTANT, proxy(DEAD).getImportance());
        assertTrue(waitFor(5000, () -> list().mapKeys[0].equals(DEAD)
                && ((Map) TabFragment.sProxyListAdapter.getItem(0)).get("img_active").equals(R.drawable.ic_battery)));

        rowAction(0, "Edit");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.proxy)).setText("127.0.0.1:3131");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> keys().contains("127.0.0.1:3131") && !keys().contains(DEAD)));

        // A recorded plain failure gives the Info message an HTTP result while HTTPS stays
        // untested.
        proxy("127.0.0.1:3131").setPlainFail();
        rowAction(0, "Info");
        assertEquals(list().mapKeys[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("HTTP fail") && info.contains("HTTPS not tested"));

        // "Remove below" on row 0 keeps only that row.
        rowAction(0, "Remove below");
        assertEquals(1, list().mapKeys.length);
        rowAction(0, "Remove");
        // Removing the last row empties the list and the adapter, but the edited address keeps its
        // database row.
        assertTrue(waitFor(5000, () -> list().mapKeys.length == 0 && TabFragment.sProxyListAdapter.getCount() == 0
                && ProxyDbHelper.get("127.0.0.1:3131") != null));
    }

    @Test
    public void anonymityChecksAreKeptForTheNextLoad() {
        pasteList(ANONYMOUS, NOT_ANONYMOUS);
        // Indexes are looked up again before each action because row actions may reorder the list.
        rowAction(Arrays.asList(list().mapKeys).indexOf(NOT_ANONYMOUS), "Check anonymity");
        assertTrue(waitFor(20000, () -> ProxyAnonHelper.get(NOT_ANONYMOUS) != null));
        rowAction(Arrays.asList(list().mapKeys).indexOf(ANONYMOUS), "Test");
        // Exactly one success comes from the single test. Waiting for tasksRun() to reach 0 keeps
        // any check from overlapping the next action.
        assertTrue(waitFor(20000, () -> proxy(ANONYMOUS).getSuccessCount() == 1 && ProxyList.tasksRun() == 0));
        rowAction(0, "Check anonymity of all");
        assertTrue(waitFor(20000, () -> ProxyAnonHelper.get(ANONYMOUS) != null));

        // Emptying and reloading means the values below can only come from stored anonymity
        // results. ANONYMOUS reads 1, NOT_ANONYMOUS keeps NOT_ANONYMOUS for plain, and DEAD, never
        // checked, reads 0.
        click(TabFragment.TAB_PROXY_LIST, "Empty");
        assertTrue(waitFor(5000, () -> list().size() == 0));
        loadStubList();
        assertEquals(1, proxy(ANONYMOUS).getAnonymityInt());
        assertEquals(MyProxy.Anonymity.NOT_ANONYMOUS, proxy(NOT_ANONYMOUS).getAnonymityPlain());
        assertEquals(0, proxy(DEAD).getAnonymityInt());
    }

    @Test
    public void anAnonymityCheckWhileMyIpIsUnknownScoresEachProtocolByItsEchoPage() {
        pasteList(ANONYMOUS);
        // Clearing myIp and stamping lastMyIpTest with the current time leaves the own address
        // unknown during the check. The check must still score one success per protocol and no
        // failure.
        BatteryActivity.myIp = null;
        BatteryActivity.lastMyIpTest = System.currentTimeMillis();
        rowAction(0, "Check anonymity");
        assertTrue(waitFor(20000, () -> proxy(ANONYMOUS).getSuccessCount() == 1 && proxy(ANONYMOUS).getConnectSuccessCount() == 1));
        assertEquals(0, proxy(ANONYMOUS).getFailCount() + proxy(ANONYMOUS).getConnectFailCount());
    }
}
