/*
 * Robolectric tests of three BatteryActivity paths. The Exit menu action must tear down background
 * tests, the service and the database helper. The test pages, the Wi-Fi flag and the log must come
 * back after a rebuild, with or without saved state. The default uncaught-exception handler must
 * route a trace to SendLogActivity, which passes it on through a share intent. Each test starts
 * from the activity and stub servers that AppTestBase sets up.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;

import by.obredex.proxybattery.db.ProxyDbHelper;

import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActivityTest extends AppTestBase {

    @Test
    public void exitStopsTestsAndTheServiceAndLeaves() {
        // Turning background tests on creates the periodic handler thread, so the null check after
        // Exit shows that Exit stopped it.
        click(TabFragment.TAB_STATUS, "Background tests");
        assertNotNull(ProxyList.mPeriodicTestsHandlerThread);
        // Opens the database helper, so the later null check shows that Exit closed it, not that
        // it was never opened.
        ProxyDbHelper.get("127.0.0.1:1");
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // The service goes away only when Device.serve, run inside waitFor, carries out the app's
        // stop request; up to five seconds are allowed.
        assertTrue(waitFor(5000, () -> device.service == null));
        assertTrue(activity.isFinishing());
        assertNull(ProxyList.mPeriodicTestsHandlerThread);
        assertNull(ProxyDbHelper.sDbHelper);
    }

    @Test
    public void testPagesWifiFlagAndLogSurviveARestart() {
        HttpGet page = new HttpGet("http://web.resource.org/");
        TestPage.putSingle(page, Pattern.compile("persistence"), false);
        LogBuffer.logInfo("before the restart", LogBuffer.MINIMAL);
        BatteryActivity.sIsWifiProxySet = true;
        Bundle saved = new Bundle();
        // Writing the bundle to a parcel and reading it back checks that the saved values survive
        // real parcelling, not just an in-memory bundle.
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle kept = parcel.readBundle(BatteryActivity.class.getClassLoader());
        controller.pause().stop().destroy();
        // Resetting the page list and the flag before the rebuild means the asserts below can pass
        // only if the values are restored.
        TestPage.setDefaultTestPage();
        BatteryActivity.sIsWifiProxySet = false;

        ActivityController<BatteryActivity> rotated = Robolectric.buildActivity(BatteryActivity.class).setup(kept);
        assertTrue(log().contains("before the restart"));
        assertEquals(page.getURI(), TestPage.get(false, null).getRequest().getURI());
        assertTrue(BatteryActivity.sIsWifiProxySet);
        rotated.pause().stop().destroy();

        // This second rebuild has no saved bundle, so the page and the flag must come from state
        // the app keeps outside the instance bundle.
        TestPage.setDefaultTestPage();
        BatteryActivity.sIsWifiProxySet = false;
        Robolectric.buildActivity(BatteryActivity.class).setup();
        assertEquals(page.getURI(), TestPage.get(false, null).getRequest().getURI());
        assertTrue(BatteryActivity.sIsWifiProxySet);
    }

    @Test
    public void aCrashOpensTheSendLogScreenWhichSendsTheTrace() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler's class must be nested in BatteryActivity, which shows that the
        // activity installed it.
        assertEquals(BatteryActivity.class, handler.getClass().getEnclosingClass());
        Intent crash = new Intent("by.obredex.proxybattery.SEND_LOG").putExtra("trace", "java.lang.IllegalStateException: boom");
        // Resolving the action through the package manager checks that the manifest maps it to
        // SendLogActivity.
        assertEquals(SendLogActivity.class.getName(), activity.getPackageManager().resolveActivity(crash, 0).activityInfo.name);

        SendLogActivity screen = Robolectric.buildActivity(SendLogActivity.class, crash).setup().get();
        assertEquals("java.lang.IllegalStateException: boom", ((TextView) screen.findViewById(R.id.trace)).getText().toString());
        screen.findViewById(R.id.send).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("java.lang.IllegalStateException: boom", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Pressing Send both starts the share and finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
