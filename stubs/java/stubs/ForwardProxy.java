/*
 * Stand-in for an upstream HTTP proxy of the app's proxy list: a forward proxy that serves a plain
 * request with an absolute URI and tunnels CONNECT. Its outgoing connections leave from the source
 * address it is given (so that echo pages see another address than the app's direct requests), and
 * it may add X-Forwarded-For with the client's address, as a proxy that is not anonymous does.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class ForwardProxy implements Runnable {

    private final ServerSocket server;
    private final InetAddress source;
    private final boolean forwardedFor;

    public ForwardProxy(int port, String sourceAddress, boolean forwardedFor) throws IOException {
        this.source = InetAddress.getByName(sourceAddress);
        this.forwardedFor = forwardedFor;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this, "forward proxy " + port);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            boolean connect = requestLine[0].equals("CONNECT");
            String host;
            int port;
            String path = null;
            if (connect) {
                int colon = requestLine[1].lastIndexOf(':');
                host = requestLine[1].substring(0, colon);
                port = Integer.parseInt(requestLine[1].substring(colon + 1));
            } else {
                URI uri = URI.create(requestLine[1]);
                host = uri.getHost();
                port = uri.getPort() < 0 ? 80 : uri.getPort();
                path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
            try (Socket upstream = new Socket()) {
                try {
                    upstream.bind(new InetSocketAddress(source, 0));
                    upstream.connect(new InetSocketAddress(host, port), 10000);
                } catch (IOException e) {
                    c.getOutputStream().write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    StringBuilder request = new StringBuilder(requestLine[0] + " " + path + " " + requestLine[2] + "\r\n");
                    for (int i = 1; i < lines.length; i++) {
                        String name = lines[i].split(":", 2)[0].trim();
                        if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
                            request.append(lines[i]).append("\r\n");
                        }
                    }
                    if (forwardedFor) {
                        request.append("X-Forwarded-For: ").append(c.getInetAddress().getHostAddress()).append("\r\n");
                    }
                    request.append("Connection: close\r\n\r\n");
                    upstream.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread toUpstream = new Thread(() -> copy(in, upstream));
                toUpstream.start();
                copy(upstream.getInputStream(), c);
            }
        } catch (IOException | RuntimeException e) {
            // the client gets a closed connection
        }
    }

    /**
     * Copies until the end of the input, then ends the output's direction of its socket.
     */
    private static void copy(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    /**
     * The request line and headers, up to the blank line; null when the client sent nothing.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int last = 0;
        while ((b = in.read()) >= 0) {
            head.write(b);
            last = (last << 8) | b;
            if (last == 0x0d0a0d0a) {
                return new String(head.toByteArray(), 0, head.size() - 4, StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
