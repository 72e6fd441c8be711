/*
 * Checks, without driving the UI, the rules that scoring, choosing and showing proxies rely on.
 * MyProxy's quality and death thresholds, its anonymity merging and the int mapping
 * ProxyAnonHelper stores are covered, along with ProxyList's upstream choice, CircularBuffer's
 * order and the parser's CONNECT detection. Each test builds its own objects, and the statistics
 * database is closed after each one.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import by.obredex.proxybattery.db.ProxyAnonHelper;
import by.obredex.proxybattery.db.ProxyStatHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that scoring, choosing and showing proxies rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void closeStatistics() {
        ProxyStatHelper.closeDb();
    }

    @Test
    public void qualityRisesWithSuccessesAndAProxyIsDeadAfterThreeFailuresWithoutSuccess() {
        MyProxy proxy = new MyProxy("10.0.0.1", "8080");
        assertEquals(MyProxy.NOT_TESTED_QUALITY, proxy.plain_quality());
        // Two failures keep a proxy plain-capable, and the third makes it dead and of bad quality.
        // One success afterwards revives it, though it still counts as bad for plain while the
        // proxy as a whole is not bad.
        proxy.setPlainFail();
        proxy.setPlainFail();
        assertTrue(proxy.isPlainCapable());
        proxy.setPlainFail();
        assertTrue(proxy.is_dead_plain());
        assertFalse(proxy.isPlainCapable());
        assertTrue(proxy.is_bad_quality_plain());
        proxy.setPlainSuccess();
        assertTrue(proxy.isPlainCapable());
        assertFalse(proxy.is_dead_plain());
        assertTrue(proxy.is_bad_plain() && !proxy.is_bad());
    }

    @Test
    public void notAnonymousWinsAndIsStoredAsMinusOne() {
        // The constructor takes "host:port" here and host and port apart above.
        MyProxy proxy = new MyProxy("10.0.0.1:8080");
        assertEquals(0, proxy.getAnonymityInt());
        proxy.addAnonymitySsl(MyProxy.Anonymity.IS_ANONYMOUS);
        assertEquals(1, proxy.getAnonymityInt());
        // Once NOT_ANONYMOUS is recorded, a later IS_ANONYMOUS does not undo it. The stored ints
        // -1, 1 and 0 map back to the three enum values.
        proxy.addAnonymityPlain(MyProxy.Anonymity.NOT_ANONYMOUS);
        proxy.addAnonymityPlain(MyProxy.Anonymity.IS_ANONYMOUS);
        assertEquals(-1, proxy.getAnonymityInt());
        assertSame(MyProxy.Anonymity.NOT_ANONYMOUS, ProxyAnonHelper.intToAnonymity(-1));
        assertSame(MyProxy.Anonymity.IS_ANONYMOUS, ProxyAnonHelper.intToAnonymity(1));
        assertSame(MyProxy.Anonymity.ANONYMITY_UNDEFINED, ProxyAnonHelper.intToAnonymity(0));
    }

    @Test
    public void upstreamChoiceTakesImportantProxiesFirstAndSkipsDeadOnes() {
        ProxyList list = new ProxyList("10.0.0.1:1\n10.0.0.2:2\n10.0.0.3:3");
        MyProxy important = (MyProxy) list.mProxyMap.get("10.0.0.2:2");
        assertEquals(MyProxy.IMPORTANCE_IMPORTANT, important.nextImportance());
        // getProxy is asked only after getAdapterData rebuilds the list's data. Before the second
        // rebuild, cachedProxyLists is set to null.
        list.getAdapterData();
        // All five picks return the important proxy.
        for (int i = 0; i < 5; i++) assertSame(important, list.getProxy(false));
        important.nextImportance();
        MyProxy dead = (MyProxy) list.mProxyMap.get("10.0.0.3:3");
        dead.setPlainFail();
        dead.setPlainFail();
        dead.setPlainFail();
        list.cachedProxyLists = null;
        list.getAdapterData();
        // After three failures the dead proxy is never picked in 20 tries.
        for (int i = 0; i < 20; i++) assertTrue(list.getProxy(false) != dead);
        assertEquals(MyProxy.IMPORTANCE_NOT_IMPORTANT, important.getImportance());
        list.mProxyMap.clear();
        list.getAdapterData();
        // An empty list yields null instead of a proxy.
        assertNull(new ProxyList().getProxy(true));
    }

    @Test
    public void theLogKeepsTheNewestEntriesNewestFirst() {
        // With capacity 3, three stores show only the two newest entries. toString lists them
        // oldest first and toString_reverse newest first, each followed by a newline.
        CircularBuffer buffer = new CircularBuffer(3);
        buffer.store("one");
        buffer.store("two");
        buffer.store("three");
        assertEquals("three\ntwo\n", buffer.toString_reverse());
        assertEquals("two\nthree\n", buffer.toString());
    }

    @Test
    public void aConnectRequestIsToldFromAPlainOne() {
        // A request is told to be CONNECT by a "CONNECT" key in the parsed map.
        assertTrue(DataWorker.parseResponseOrRequest("CONNECT host:443 HTTP/1.1\r\nHost: host\r\n\r\n").containsKey("CONNECT"));
        assertFalse(DataWorker.parseResponseOrRequest("GET http://host/ HTTP/1.1\r\nHost: host\r\n\r\n").containsKey("CONNECT"));
    }
}
