/*
 * Stand-in for the outside sites that the app calls: the list server, the IP-echo pages and the
 * default test pages, over HTTP and HTTPS. A page is the file stubs/sites/HOST/PATH (index.html for
 * a path ending in "/"), in which "{ip}" stands for the caller's address and "{headers}" for the
 * request's headers. The list server's /x/testlist.pl answers its file in the encoding that the app
 * reads: one XOR key byte, then gzip of the XOR-ed text, whose first character is dropped. An
 * answer is gzip-encoded when the request asks for it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Sites {

    public static final String LIST_HOST = "testlist.example";
    public static final String LIST_PATH = "/x/testlist.pl";

    private final File root;
    private final HttpServer http;
    private final HttpsServer https;

    public Sites(int httpPort, int httpsPort, File root, File keyStore) throws Exception {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            File file = new File(new File(root, host), path.endsWith("/") ? path + "index.html" : path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            if (host.equals(LIST_HOST) && path.equals(LIST_PATH)) {
                body = encodeList(Files.readString(file.toPath()));
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    headers.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append("\n");
                }
                body = Files.readString(file.toPath())
                        .replace("{ip}", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .replace("{headers}", headers)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip")) {
                body = gzip(body);
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * A random key byte, then gzip of the text, behind one character that the reader drops, with
     * every byte XOR-ed with the key.
     */
    public static byte[] encodeList(String list) throws IOException {
        byte key = (byte) (1 + new SecureRandom().nextInt(255));
        byte[] text = ("#" + list).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < text.length; i++) {
            text[i] ^= key;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(key);
        out.write(gzip(text));
        return out.toByteArray();
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }
}
