/*
 * Starts the stand-ins of stubs/ together: the sites on ports 80 and 443 of 127.0.0.1 (to which the
 * host names of stubs/hosts point), an anonymous upstream proxy on 127.0.0.1:3128 and one that adds
 * X-Forwarded-For on 127.0.0.1:3129, both connecting out from 127.0.0.2. The list server's list
 * names these two and 127.0.0.1:3130, where nothing listens (a dead proxy).
 * Run from the project's folder: java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.Stubs
 */
package stubs;

import java.io.File;

public class Stubs {

    public static final int ANONYMOUS_PROXY_PORT = 3128;
    public static final int NOT_ANONYMOUS_PROXY_PORT = 3129;
    public static final int DEAD_PROXY_PORT = 3130;
    public static final String PROXY_SOURCE_ADDRESS = "127.0.0.2";

    public static void main(String[] args) throws Exception {
        new Sites(80, 443, new File("stubs/sites"), new File(System.getProperty("stubs.keystore", "target/stubs/keystore.p12")));
        new ForwardProxy(ANONYMOUS_PROXY_PORT, PROXY_SOURCE_ADDRESS, false);
        new ForwardProxy(NOT_ANONYMOUS_PROXY_PORT, PROXY_SOURCE_ADDRESS, true);
        System.out.println("stubs: sites on 127.0.0.1:80 and :443, proxies on 127.0.0.1:" + ANONYMOUS_PROXY_PORT + " and :" + NOT_ANONYMOUS_PROXY_PORT);
        Thread.currentThread().join();
    }
}
