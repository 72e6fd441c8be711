/*
 * Exercises the local proxy service through the status-tab buttons and through raw sockets on
 * BatteryActivity.sPortConnected. listening probes a port, and request writes one raw request and
 * reads until the service closes. Each test then checks the status text, the notification, the
 * answer bytes, and the per-proxy counts and stored statistics that forwarding leaves. Requests
 * are encoded as ISO-8859-1, so each character is one byte. Forwarding tests first paste a single
 * upstream proxy; the no-proxy test pastes none.
 */
package by.obredex.proxybattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import by.obredex.proxybattery.db.ProxyStatHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class ProxyServiceTest extends AppTestBase {

    private static final String ANONYMOUS = "127.0.0.1:" + stubs.Stubs.ANONYMOUS_PROXY_PORT;

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A connect that times out counts as listening: a port left open with nobody accepting fills
     * its backlog and then lets connects hang.
     */
    private boolean listening() {
        return listening(BatteryActivity.sPortConnected);
    }

    private boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // The connect waits at most 3 seconds. A refused connect returns false at once, while
            // a timeout returns true, as the comment above explains.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 3000);
            return true;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException;
        }
    }

    /**
     * Reads until read reports end of stream. ISO-8859-1 maps each byte to one char, so non-ASCII
     * bytes keep their count and value.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Sends the request to the app's port and reads until the app closes the connection.
     */
    private String request(String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", BatteryActivity.sPortConnected)) {
            // The 5-second read timeout makes a service that never closes fail with
            // SocketTimeoutException instead of hanging the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return readAll(socket.getInputStream());
        }
    }

    @Test
    public void startButtonStartsTheServiceListeningWithANotification() {
        // Stopping first lets the test watch the status go from "stopped" to "listening: ". The
        // status must then name the loopback address with the bound port.
        click(TabFragment.TAB_STATUS, "Stop");
        assertTrue(waitFor(5000, () -> text(0, R.id.status).equals("stopped")));
        click(TabFragment.TAB_STATUS, "Start");
        assertTrue(waitFor(10000, () -> text(0, R.id.status).startsWith("listening: ")));
        assertTrue(text(0, R.id.status).contains("127.0.0.1:" + BatteryActivity.sPortConnected));
        assertTrue(listening());
        assertNotNull(shadowOf(notifications()).getNotification(ProxyService.NOTIFICATION_ID));
    }

    @Test
    public void stopButtonClosesThePort() {
        // The service is expected to be listening when the test begins.
        assertTrue(listening());
        click(TabFragment.TAB_STATUS, "Stop");
        assertTrue(waitFor(5000, () -> text(0, R.id.status).equals("stopped") && !listening()));
        assertNull(shadowOf(notifications()).getNotification(ProxyService.NOTIFICATION_ID));
    }

    @Test
    public void aStartCommandsPortIsTriedFirstAndAStopDuringItsRetriesEndsThem() throws Exception {
        click(TabFragment.TAB_STATUS, "Stop");
        assertTrue(waitFor(5000, () -> !listening(8080)));
        // Holding port 8082 keeps the service started with EXTRA_PORT 8082 from binding it. After
        // 1 second nothing listens on 8080. After destroy and a further 4.5 seconds nothing
        // listens on 8083, so the stop ended the retries.
        try (ServerSocket busy = new ServerSocket(8082)) {
            ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class,
                    new Intent().putExtra(ProxyService.EXTRA_PORT, 8082)).create().startCommand(0, 1);
            Thread.sleep(1000);
            assertFalse(listening(8080));
            service.destroy();
            Thread.sleep(4500);
            assertFalse(listening(8083));
        }
    }

    @Test
    public void forwardsAPlainRequestAndATunnelThroughAnUpstreamProxy() throws Exception {
        pasteList(ANONYMOUS);
        // A GET with an absolute URI is the form a client sends to a proxy. The answer must be the
        // page's 200 with its text.
        String answer = request("GET http://web.resource.org/ HTTP/1.1\r\nHost: web.resource.org\r\n\r\n");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("persistence for"));
        assertTrue(waitFor(5000, () -> proxy(ANONYMOUS).getSuccessCount() == 1));
        // One forwarded plain request leaves 1 at index 7 of the stored statistics; the tunnel
        // below leaves 1 at index 9.
        assertEquals(1, ProxyStatHelper.get(ANONYMOUS)[7]);

        try (Socket socket = new Socket("127.0.0.1", BatteryActivity.sPortConnected)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("CONNECT api.ipify.org:443 HTTP/1.1\r\nHost: api.ipify.org\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // 39 bytes is the length of "HTTP/1.1 200 Connection established" with its two CRLFs.
            // Reading exactly that many leaves the stream at the start of the tunnel.
            byte[] head = new byte[39];
            int read = 0;
            while (read < head.length) read += socket.getInputStream().read(head, read, head.length - read);
            assertTrue(new String(head, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200"));
            // Layers TLS over the already-open tunnel socket with autoClose false. The host name
            // is passed for the handshake.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, "api.ipify.org", 443, false);
            OutputStream out = tls.getOutputStream();
            out.write("GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The echo page reports the address the connection came from. Seeing
            // PROXY_SOURCE_ADDRESS shows the tunnel went through the upstream proxy.
            assertTrue(readAll(tls.getInputStream()).contains(stubs.Stubs.PROXY_SOURCE_ADDRESS));
        }
        assertTrue(waitFor(5000, () -> proxy(ANONYMOUS).getConnectSuccessCount() == 1));
        assertEquals(1, ProxyStatHelper.get(ANONYMOUS)[9]);
    }

    @Test
    public void aRequestWhoseHeadersComeInTwoReadsIsForwardedOnce() throws Exception {
        pasteList(ANONYMOUS);
        try (Socket socket = new Socket("127.0.0.1", BatteryActivity.sPortConnected)) {
            socket.setSoTimeout(5000);
            // The request line and the headers are written 200 ms apart, so the service sees them
            // in separate reads. HTTP/1.0 lets the answer end by closing, which readAll waits for.
            socket.getOutputStream().write("GET http://web.resource.org/ HTTP/1.0\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread.sleep(200);
            socket.getOutputStream().write("Host: web.resource.org\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String answer = readAll(socket.getInputStream());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("persistence for"));
        }
        // Exactly one success shows the split request was forwarded only once.
        assertTrue(waitFor(5000, () -> proxy(ANONYMOUS).getSuccessCount() == 1));
    }

    @Test
    public void anErrorAnswerCountsAgainstTheUpstreamProxy() throws Exception {
        pasteList(ANONYMOUS);
        // A 404 from the page counts as one plain failure of the upstream proxy and no success.
        assertTrue(request("GET http://web.resource.org/missing HTTP/1.1\r\nHost: web.resource.org\r\n\r\n").startsWith("HTTP/1.1 404"));
        assertTrue(waitFor(5000, () -> proxy(ANONYMOUS).getFailCount() == 1));
        assertEquals(0, proxy(ANONYMOUS).getSuccessCount());
    }

    @Test
    public void withNoUsableProxyTheClientIsClosed() throws Exception {
        // Counts this process's open descriptors through /proc/self/fd around 20 requests with an
        // empty list. Each request must get an empty answer, and growth under 10 shows the closed
        // clients do not keep sockets open.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals("", request("GET http://web.resource.org/ HTTP/1.1\r\nHost: web.resource.org\r\n\r\n"));
        }
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
    }

    @Test
    public void aDeadUpstreamProxyEndsTheRequestAndIsScored() throws Exception {
        String dead = "127.0.0.1:" + stubs.Stubs.DEAD_PROXY_PORT;
        pasteList(dead);
        // The answer may be empty or a 500: the optional group accepts both, and (.|\s)* spans
        // line breaks. One request fails both the plain and the CONNECT count.
        assertTrue(request("GET http://web.resource.org/ HTTP/1.1\r\nHost: web.resource.org\r\n\r\n").matches("(HTTP/1.1 500 (.|\\s)*)?"));
        assertTrue(waitFor(5000, () -> proxy(dead).getFailCount() == 1 && proxy(dead).getConnectFailCount() == 1));
    }

    @Test
    public void testButtonChecksTheLocalProxy() {
        pasteList(ANONYMOUS);
        click(TabFragment.TAB_STATUS, "Test");
        // The Test button logs the HTTPS echo as the upstream's source address and the own IP as
        // loopback. Its toast shows the HTTP echo.
        assertTrue(waitFor(20000, () -> log().contains("HTTPS request from: " + stubs.Stubs.PROXY_SOURCE_ADDRESS)));
        assertTrue(log().contains("my IP=127.0.0.1"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP request from: " + stubs.Stubs.PROXY_SOURCE_ADDRESS));
    }
}
