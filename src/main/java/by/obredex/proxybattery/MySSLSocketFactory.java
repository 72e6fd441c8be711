/*
 * Builds TLS sockets for Apache HttpClient from its own SSLContext, whose trust managers come from
 * the given key store. Socket creation is taken from that context, and hostname checking is done
 * with the parent class's verifier.
 */
package by.obredex.proxybattery;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
	/**
	 * getInstance can throw NoSuchAlgorithmException during field initialization, which is why the
	 * constructor declares it.
	 */
	public SSLContext sslContext = SSLContext.getInstance("TLS");
	
	public MySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		
		// validates certificate chains against the given trust store (or the platform default)
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		// The null key managers mean no client certificate is offered, and the null SecureRandom
		// selects the default source.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@SuppressWarnings("RedundantThrows")
	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket; connecting and the handshake are left to the caller.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Layers TLS over an existing socket such as a proxy tunnel, then checks the host name
		// with the parent's verifier, which throws on a mismatch before the socket is returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
