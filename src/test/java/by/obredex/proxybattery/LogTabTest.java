/*
 * Tests the Log tab. Its buttons check the configured HTTP and HTTPS test pages and restore the
 * default page lists. The log view shows lines newest first, colours page results, pauses and
 * resumes on a tap, clears, and follows the level chosen with the Minimal and Disable buttons.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class LogTabTest extends AppTestBase {

    private TextView logView() {
        return (TextView) activity.mViews[TabFragment.TAB_LOG].findViewById(R.id.logview);
    }

    private int count(String text, String part) {
        // Counts occurrences by splitting on the quoted text with limit -1, which keeps trailing
        // empty pieces; for example, "a-b-" split on "-" gives three pieces, so two occurrences.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void testPageButtonsCheckThePagesAndResetThemToTheDefaults() {
        // The page's pattern is not found in what it returns, so checking it logs a "no pattern"
        // line.
        TestPage.putSingle(new HttpGet("http://web.resource.org/"), Pattern.compile("changed page"), false);
        click(TabFragment.TAB_LOG, "Test HTTP pages");
        assertTrue(waitFor(10000, () -> log().contains("test page no pattern, http://web.resource.org/")));
        click(TabFragment.TAB_LOG, "Default HTTP pages");
        // The default list holds four HTTP pages, and each must then be logged as ok against the
        // stub servers.
        assertEquals(4, TestPage.sPlainList.size());
        click(TabFragment.TAB_LOG, "Test HTTP pages");
        assertTrue(waitFor(10000, () -> count(log(), "test page ok, http://") == 4));
        // A custom HTTPS page is set first, so the defaults button visibly replaces it with the
        // three default pages.
        TestPage.putSingle(new HttpGet("https://www.hidemyass.com/"), Pattern.compile("VPN"), true);
        click(TabFragment.TAB_LOG, "Default HTTPS pages");
        assertEquals(3, TestPage.sSslList.size());
        click(TabFragment.TAB_LOG, "Test HTTPS pages");
        assertTrue(waitFor(10000, () -> count(log(), "test page ok, https://") == 3));
    }

    @Test
    public void logShowsNewestFirstInColourPausesClearsAndFollowsTheLevel() {
        activity.mViewPager.setCurrentItem(TabFragment.TAB_LOG, false);
        LogBuffer.clear();
        LogBuffer.logInfo("page ok, first", LogBuffer.MINIMAL);
        LogBuffer.logInfo("page fail, second", LogBuffer.MINIMAL);
        LogBuffer.logInfo("third", LogBuffer.MINIMAL);
        // (?s) lets the pattern span lines; each line is a non-space prefix, " - " and the
        // message, newest first.
        assertTrue(waitFor(5000, () -> logView().getText().toString().matches("(?s)\\S+ - third\n\\S+ - page fail, second\n\\S+ - page ok, first\n")));
        Spanned shown = (Spanned) logView().getText();
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        // Only the page ok and page fail lines are coloured, green and red respectively; the plain
        // line gets no span.
        assertEquals(2, spans.length);
        for (ForegroundColorSpan span : spans) {
            String line = shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString();
            assertEquals(line.contains("page ok") ? 0xFF00FF00 : 0xFFFF0000, span.getForegroundColor());
        }

        logView().performClick();
        assertTrue(logView().getText().toString().startsWith("PAUSED"));
        LogBuffer.logInfo("while paused", LogBuffer.MINIMAL);
        // The condition is never true, so this waits the full two seconds, giving a paused view
        // time to change if it were going to.
        waitFor(2000, () -> false);
        assertFalse(logView().getText().toString().contains("while paused"));
        logView().performClick();
        LogBuffer.logInfo("resumed", LogBuffer.MINIMAL);
        // The line logged during the pause appears after resuming, so the buffer kept recording
        // while only the view was paused.
        assertTrue(waitFor(5000, () -> logView().getText().toString().contains("while paused")));

        click(TabFragment.TAB_LOG, "Clear log");
        assertTrue(waitFor(5000, () -> logView().getText().toString().isEmpty()));

        click(TabFragment.TAB_LOG, "Minimal");
        assertEquals(LogBuffer.MINIMAL, LogBuffer.getLevel());
        LogBuffer.logInfo("an info line", LogBuffer.INFO);
        // The INFO line is below the Minimal level and is dropped, and after Disable even MINIMAL
        // lines are dropped, so the buffer emptied by Clear log stays empty.
        click(TabFragment.TAB_LOG, "Disable");
        LogBuffer.logInfo("a minimal line", LogBuffer.MINIMAL);
        assertEquals("", log());
    }
}
