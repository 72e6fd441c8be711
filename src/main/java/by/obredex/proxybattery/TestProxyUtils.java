package by.obredex.proxybattery;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client of all the app's own requests, and the test of proxies and test pages that
 * TestProxyAsyncTask, TestProxyAsyncTaskQueue and the log tab's buttons run.
 */
public class TestProxyUtils {

    public static final int TIMEOUT = 20000;

    public static final AtomicInteger sTaskIds = new AtomicInteger();

    /**
     * A new client with time-outs, https through MySSLSocketFactory on the platform's trust store,
     * and gzip: it asks for gzip and hands a gzip answer back as a GzipDecompressingEntity.
     */
    public static DefaultHttpClient getClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpProtocolParams.setUserAgent(params, BatteryActivity.getUserAgent());
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new MySSLSocketFactory(null), 443));
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                Header encoding = entity == null ? null : entity.getContentEncoding();
                if (encoding != null) {
                    for (HeaderElement codec : encoding.getElements()) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(entity));
                            return;
                        }
                    }
                }
            }
        });
        return client;
    }

    /**
     * Fetches the page, without following a redirect, and looks for its pattern in the status
     * line, the headers ("Location: ..." among them) and the body. Returns the body's length when
     * the pattern is found and -1 when it is not; a failed request throws.
     */
    public static long fetchTestPage(DefaultHttpClient client, TestPage page) throws IOException {
        HttpGet get = new HttpGet(page.getRequest().getURI());
        get.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        HttpResponse response = client.execute(get);
        StringBuilder text = new StringBuilder(response.getStatusLine().toString()).append("\n");
        for (Header header : response.getAllHeaders()) {
            text.append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }
        byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
        text.append(new String(body, "UTF-8"));
        return ((Pattern) page.getPattern()).matcher(text).find() ? body.length : -1;
    }

    /**
     * Tests the proxy against up to tryNum plain and tryNum SSL test pages, each kind until a page
     * answers with its pattern, and scores every page tried. Stops when the task is cancelled.
     */
    public static void testProxy(MyProxy proxy, int tryNum, AsyncTask task) {
        for (boolean isSsl : new boolean[]{false, true}) {
            TestPage page = null;
            for (int i = 0; i < tryNum && !task.isCancelled(); i++) {
                page = TestPage.get(isSsl, page);
                if (page == null || testPage(proxy, page, isSsl)) break;
            }
        }
    }

    private static boolean testPage(MyProxy proxy, TestPage page, boolean isSsl) {
        String kind = isSsl ? "HTTPS " : "HTTP ";
        String url = page.getRequest().getURI().toString();
        DefaultHttpClient client = getClient();
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy.getHost(), proxy.getPort()));
        long startTime = System.currentTimeMillis();
        try {
            long read = fetchTestPage(client, page);
            if (read >= 0) {
                if (isSsl) {
                    proxy.setConnectSuccess(startTime);
                } else {
                    proxy.setPlainSuccess(startTime);
                }
                proxy.addBytesRead(read, isSsl);
                LogBuffer.logInfo(proxy.hostport() + ": " + kind + "ok, " + (System.currentTimeMillis() - startTime) + " ms, " + url, LogBuffer.INFO);
                return true;
            }
            LogBuffer.logInfo(proxy.hostport() + ": " + kind + "no pattern, " + url, LogBuffer.INFO);
        } catch (Exception e) {
            LogBuffer.logInfo(proxy.hostport() + ": " + kind + "fail, " + BatteryActivity.exceptionMessage(e) + ", " + url, LogBuffer.INFO);
        }
        if (isSsl) {
            proxy.setConnectFail();
        } else {
            proxy.setPlainFail();
        }
        return false;
    }

    /**
     * Fetches each HTTP or HTTPS test page directly, on a thread of its own, and logs whether its
     * pattern was found.
     */
    public static void testTestPages(final boolean isSsl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TestPage> list = isSsl ? TestPage.sSslList : TestPage.sPlainList;
                List<TestPage> pages;
                synchronized (list) {
                    pages = new ArrayList<TestPage>(list);
                }
                for (TestPage page : pages) {
                    String url = page.getRequest().getURI().toString();
                    try {
                        long read = fetchTestPage(getClient(), page);
                        LogBuffer.logInfo("test page " + (read >= 0 ? "ok, " : "no pattern, ") + url, LogBuffer.MINIMAL);
                    } catch (Exception e) {
                        LogBuffer.logInfo("test page fail, " + BatteryActivity.exceptionMessage(e) + ", " + url, LogBuffer.MINIMAL);
                    }
                }
            }
        }).start();
    }
}
