/*
 * Checks TestProxyUtils' page fetch and HTTP client against local pages that
 * AppTestBase.startStubs starts before each test.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestProxyUtilsTest {

    @Before
    public void startStubs() throws Exception {
        AppTestBase.startStubs();
    }

    /**
     * Returns a long: a non-negative value when the pattern is found, and -1 when it is found in
     * neither the body nor the headers.
     */
    private long fetch(String url, String pattern) throws Exception {
        return TestProxyUtils.fetchTestPage(TestProxyUtils.getClient(), new TestPage(new HttpGet(url), Pattern.compile(pattern)));
    }

    @Test
    public void aPatternIsLookedForInTheBodyAndTheHeaders() throws Exception {
        assertTrue(fetch("http://web.resource.org/", "persistence for") > 0);
        // The pattern targets a header line and accepts either capitalization of Content-Encoding;
        // a header match is asserted only as non-negative.
        assertTrue(fetch("https://www.hidemyass.com/", "Content-encoding\\: gzip|Content-Encoding\\: gzip") >= 0);
        assertEquals(-1, fetch("http://web.resource.org/", "aaronsw"));
    }

    @Test
    public void aGzipAnswerReadsAsText() throws Exception {
        // The response keeps its gzip header, yet the entity reads as decoded text.
        HttpResponse response = TestProxyUtils.getClient().execute(new HttpGet("http://rosinstrument.com/x/acc"));
        assertEquals("gzip", response.getFirstHeader("Content-Encoding").getValue());
        assertTrue(EntityUtils.toString(response.getEntity()).contains("REQUEST FROM: 127.0.0.1"));
    }
}
