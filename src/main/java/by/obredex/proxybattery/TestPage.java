/*
 * Keeps two shared lists of test pages, one for plain HTTP and one for HTTPS, each entry pairing
 * an HttpGet with a match pattern. The static initializer fills both lists with default pages; put
 * appends an entry and putSingle replaces a list with one entry. get picks a random first page and
 * then rotates through the list by identity. saveTestPages writes the lists to a Bundle and, as
 * Base64 Java serialization, to a SharedPreferences editor. restoreTestPages reads them back in
 * that same order, so preference data is applied last.
 */
package by.obredex.proxybattery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

public class TestPage implements Serializable {
    public static final String HTTP_TEST_PAGE_LIST = "http_test_page_list";
    public static final String HTTPS_TEST_PAGE_LIST = "https_test_page_list";
    /**
     * Part of the serialized form stored in preferences. Changing it makes saved page lists fail
     * to deserialize, and restoreTestPages then keeps the current lists.
     */
    public static final long serialVersionUID = 1;
    /**
     * Raw ArrayLists of TestPage entries; get, put, putSingle, saveTestPages and the preference
     * restore synchronize on the list object itself.
     */
    public static transient ArrayList sSslList = new ArrayList();
    public static transient ArrayList sPlainList = new ArrayList();
    public HttpGet mGet;
    /**
     * Declared as Object. The defaults store a compiled java.util.regex.Pattern, and the value
     * must be Serializable for the page lists to be saved.
     */
    public Object mPattern;

    static {
        // Runs when the class is first loaded, so both lists hold the defaults before any restore
        // replaces them.
        setDefaultTestPage();
    }

    public TestPage(HttpGet g, Object p) {
        this.mGet = g;
        this.mPattern = p;
    }

    // HttpGet is not serializable, so only its URI is written together with the pattern.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(new Object[]{this.mGet.getURI(), this.mPattern});
    }

    /**
     * Reads the two-element array written by writeObject. Element 0 must be a URI and element 1
     * becomes the pattern, so the order has to match writeObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Object[] fields = (Object[]) in.readObject();
        this.mGet = new HttpGet((URI) fields[0]);
        this.mPattern = fields[1];
    }

    /**
     * Returns null for an empty list. With no previous page, the index is size times random, which
     * falls in 0 to size - 1; with 4 pages and 0.9 it is 3.6, cast to 3. Otherwise next rotates
     * from previous.
     */
    public static TestPage get(boolean isSsl, TestPage previous) {
        TestPage tp;
        ArrayList<TestPage> list = isSsl ? sSslList : sPlainList;
        synchronized (list) {
            int size = list.size();
            if (size < 1) {
                tp = null;
            } else if (previous == null) {
                tp = list.get((int) (size * Math.random()));
            } else {
                tp = next(list, previous);
            }
        }
        return tp;
    }

    /**
     * indexOf compares with equals, which TestPage does not override, so only the same instance is
     * found. A previous page that is not in the list, such as one replaced by a restore, restarts
     * at index 0, and the last index wraps to 0. list must be non-empty, or get(0) throws.
     */
    public static TestPage next(List<TestPage> list, TestPage previous) {
        int index = list.indexOf(previous);
        if (index < 0) {
            return list.get(0);
        }
        int nextIndex = index + 1;
        if (nextIndex >= list.size()) {
            nextIndex = 0;
        }
        return list.get(nextIndex);
    }

    /**
     * Appends under the chosen list's lock without checking for duplicates.
     */
    public static void put(HttpGet get, Object pattern, boolean isSsl) {
        TestPage tp = new TestPage(get, pattern);
        if (isSsl) {
            synchronized (sSslList) {
                sSslList.add(tp);
            }
            return;
        }
        synchronized (sPlainList) {
            sPlainList.add(tp);
        }
    }

    /**
     * Clears and adds under one lock, so no reader sees the list empty between the two steps.
     */
    public static void putSingle(HttpGet get, Object pattern, boolean isSsl) {
        TestPage tp = new TestPage(get, pattern);
        if (isSsl) {
            synchronized (sSslList) {
                sSslList.clear();
                sSslList.add(tp);
            }
            return;
        }
        synchronized (sPlainList) {
            sPlainList.clear();
            sPlainList.add(tp);
        }
    }

    public HttpGet getRequest() {
        return this.mGet;
    }

    public Object getPattern() {
        return this.mPattern;
    }

    public static void restoreTestPages(Bundle savedInstanceState, SharedPreferences prefs) {
        Serializable object;
        ArrayList<TestPage> list;
        BatteryActivity.d("testpage restore state bundle=" + savedInstanceState);
        // A bundle list is used only when it is a non-empty ArrayList. It replaces the sPlainList
        // reference itself rather than its contents.
        if (savedInstanceState != null && (object = savedInstanceState.getSerializable(HTTP_TEST_PAGE_LIST)) != null && (object instanceof ArrayList) && (list = (ArrayList) object) != null && list.size() > 0) {
            BatteryActivity.d("restored testpage http");
            sPlainList = list;
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                TestPage tp = (TestPage) iterator.next();
                BatteryActivity.d("testpage plain restore: " + tp.getRequest().getURI());
            }
        }
        // The HTTPS bundle entry follows the same rules as the plain one.
        if (savedInstanceState != null) {
            Serializable sslObject = savedInstanceState.getSerializable(HTTPS_TEST_PAGE_LIST);
            if (sslObject != null && (sslObject instanceof ArrayList)) {
                ArrayList sslList = (ArrayList) sslObject;
                if (sslList != null && sslList.size() > 0) {
                    BatteryActivity.d("restored testpage https");
                    sSslList = sslList;
                    Iterator iterator = sslList.iterator();
                    while (iterator.hasNext()) {
                        TestPage tp = (TestPage) iterator.next();
                        BatteryActivity.d("testpage ssl restore: " + tp.getRequest().getURI());
                    }
                }
            }
        }
        // Preference data is read after the bundle, so a non-empty stored list overwrites whatever
        // the bundle restored. Its contents are copied into the current list under that list's
        // lock.
        if (prefs != null) {
            String plainString = prefs.getString(HTTP_TEST_PAGE_LIST, null);
            if (plainString != null) {
                try {
                    // NO_WRAP must match the flag used when encoding in saveTestPages. A decode or
                    // read failure is printed and leaves this list unchanged.
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(plainString, Base64.NO_WRAP)));
                    Object plainObject = in.readObject();
                    // An empty or non-list stored value is ignored, leaving the bundle or default
                    // list in place.
                    if (plainObject != null && (plainObject instanceof ArrayList)) {
                        ArrayList plainList = (ArrayList) plainObject;
                        if (plainList.size() > 0) {
                            BatteryActivity.d("restored testpage http editor");
                            synchronized (sPlainList) {
                                sPlainList.clear();
                                sPlainList.addAll(plainList);
                            }
                            Iterator iterator = plainList.iterator();
                            while (iterator.hasNext()) {
                                TestPage tp = (TestPage) iterator.next();
                                BatteryActivity.d("testpage plain restore: " + tp.getRequest().getURI());
                            }
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Same decoding for the HTTPS list; a failure here does not undo the plain restore
            // above.
            String sslString = prefs.getString(HTTPS_TEST_PAGE_LIST, null);
            if (sslString != null) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(sslString, Base64.NO_WRAP)));
                    Object sslObject = in.readObject();
                    if (sslObject != null && (sslObject instanceof ArrayList)) {
                        ArrayList sslList = (ArrayList) sslObject;
                        if (sslList.size() > 0) {
                            BatteryActivity.d("restored testpage https editor");
                            synchronized (sSslList) {
                                sSslList.clear();
                                sSslList.addAll(sslList);
                            }
                            Iterator iterator = sslList.iterator();
                            while (iterator.hasNext()) {
                                TestPage tp = (TestPage) iterator.next();
                                BatteryActivity.d("testpage ssl restore: " + tp.getRequest().getURI());
                            }
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty lists are skipped, so a later restore keeps the defaults for them rather than loading
     * an empty list.
     */
    public static void saveTestPages(Bundle outState, SharedPreferences.Editor editor) {
        BatteryActivity.d("testpage save state bundle=" + outState);
        if (outState != null) {
            // The two targets are filled independently; either argument may be null to skip it.
            if (sPlainList != null && sPlainList.size() > 0) {
                synchronized (sPlainList) {
                    outState.putSerializable(HTTP_TEST_PAGE_LIST, sPlainList);
                    Iterator iterator = sPlainList.iterator();
                    while (iterator.hasNext()) {
                        TestPage tp = (TestPage) iterator.next();
                        BatteryActivity.d("testpage save: " + tp.getRequest().getURI());
                    }
                }
            }
            if (sSslList != null && sSslList.size() > 0) {
                synchronized (sSslList) {
                    outState.putSerializable(HTTPS_TEST_PAGE_LIST, sSslList);
                    Iterator iterator = sSslList.iterator();
                    while (iterator.hasNext()) {
                        TestPage tp = (TestPage) iterator.next();
                        BatteryActivity.d("testpage save: " + tp.getRequest().getURI());
                    }
                }
            }
        }
        if (editor != null) {
            if (sPlainList != null && sPlainList.size() > 0) {
                synchronized (sPlainList) {
                    try {
                        // The list is serialized while its lock is held, so put or putSingle
                        // cannot change it midway. writeObject on each TestPage writes only its
                        // URI and pattern.
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(os);
                        out.writeObject(sPlainList);
                        // Encoded with NO_WRAP to match restoreTestPages. This only puts the
                        // string; nothing here commits the editor.
                        editor.putString(HTTP_TEST_PAGE_LIST, Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
                        out.close();
                        Iterator iterator = sPlainList.iterator();
                        while (iterator.hasNext()) {
                            TestPage tp = (TestPage) iterator.next();
                            BatteryActivity.d("2 testpage save: " + tp.getRequest().getURI());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The HTTPS list is stored the same way under its own key.
            if (sSslList != null && sSslList.size() > 0) {
                synchronized (sSslList) {
                    try {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(os);
                        out.writeObject(sSslList);
                        editor.putString(HTTPS_TEST_PAGE_LIST, Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
                        out.close();
                        Iterator iterator = sSslList.iterator();
                        while (iterator.hasNext()) {
                            TestPage tp = (TestPage) iterator.next();
                            BatteryActivity.d("2 testpage save: " + tp.getRequest().getURI());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * putSingle first empties the plain list and the put calls append the rest, leaving these four
     * pages in this order.
     */
    public static void setDefaultHttpTestPage() {
        putSingle(new HttpGet("http://start.wmtransfer.com/KeeperMobile.aspx"), Pattern.compile("WebMoney|my-webmoney|Location\\: https\\://start\\.wmtransfer"), false);
        put(new HttpGet("http://www.webmoney.by/"), Pattern.compile("wmtransfer|roboxchange|Velcom|Location\\: https\\://www\\.webmoney"), false);
        put(new HttpGet("http://web.resource.org/"), Pattern.compile("persistence for|aaronsw|webres\\.tar"), false);
        put(new HttpGet("http://www.rbc.ru/"), Pattern.compile("splituid=|domain=\\.rbc\\.ru|Location\\: https\\://www\\.rbc\\.ru"), false);
    }

    /**
     * Follows the same pattern for HTTPS: the first call replaces the list and the next two
     * append, giving three pages.
     */
    public static void setDefaultHttpsTestPage() {
        putSingle(new HttpGet("https://login.wmtransfer.com/"), Pattern.compile("GateKeeper|WebMoney|webmoney\\.ru"), true);
        put(new HttpGet("https://profile.tut.by/"), Pattern.compile("hoster\\.by|www\\.tut\\.by|\\@tut\\.by"), true);
        put(new HttpGet("https://www.hidemyass.com/"), Pattern.compile("support\\.hidemyass\\.com|blog\\.hidemyass\\.com|Hide My Ass|VPN|HMA|Location\\: https\\:.*hidemyass"), true);
    }

    /**
     * Called from the static initializer. Calling it later discards any added or restored pages in
     * both lists.
     */
    public static void setDefaultTestPage() {
        BatteryActivity.d("set default test lists");
        setDefaultHttpTestPage();
        setDefaultHttpsTestPage();
    }
}
