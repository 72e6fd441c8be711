/*
 * Keeps per-connection proxy state in a static synchronized map keyed by SocketChannel. Writers go
 * through setPrepare, which creates the entry on first use and stamps the activity time, so any
 * setter registers a channel. Static getters return a neutral value (null, false, -1 or 0) when
 * the channel has no entry. The getters for client channel, proxy and request data also refresh
 * the activity time. closeAll closes every key channel and empties the map.
 */
package by.obredex.proxybattery;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProxyData {
	public SocketChannel clientChannel = null;
	public ServerDataEvent requestData = null;
	public MyProxy myProxy = null;
	public boolean isConnectRequest = false;
	public long lastActivityTime = 0;	
	public long bytesReceivedFrom = 0;
	public long startRequestTime = 0;
	/**
	 * Raw map from each SocketChannel to its ProxyData.
	 */
	public static Map mapProxyChannel2ProxyData = Collections.synchronizedMap(new HashMap());

	public static void closeAll() {
		// The lock is held across the loop because the synchronized wrapper guards single calls
		// but not iteration over its key set.
		synchronized (mapProxyChannel2ProxyData) {
			for (Object object : mapProxyChannel2ProxyData.keySet()) {
				SocketChannel channel = (SocketChannel) object;
				// Close failures are ignored so the remaining channels still get closed and the
				// map is still cleared.
				try {
					if (channel.isOpen())
						channel.close();			
				} catch (IOException e) {
				}
			}
			mapProxyChannel2ProxyData.clear();
		}
	}


	public static void addBytesReceivedFrom(SocketChannel key, long delta_bytes) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null) {
			return;
		}
		pd.bytesReceivedFrom += delta_bytes;
	}

	public static long getBytesReceivedFrom(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null) {
			// -1 marks an unknown channel, which keeps it apart from a registered channel that has
			// received zero bytes.
			return -1;
		}
		return pd.bytesReceivedFrom;
	}

	public static SocketChannel getClientChannel(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null)
			return null;
		pd.setLastActivityTime();
		return pd.clientChannel;
	}

	public static MyProxy getMyProxy(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null)
			return null;
		pd.setLastActivityTime();
		return pd.myProxy;
	}

	public static ServerDataEvent getRequestData(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null)
			return null;
		pd.setLastActivityTime();
		return pd.requestData;
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public void setLastActivityTime() {
		this.lastActivityTime = System.currentTimeMillis();
	}

	public static boolean isConnectRequest(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null)
			return false;
		return pd.isConnectRequest;
	}

	public static boolean isSet(SocketChannel key) {
		return (mapProxyChannel2ProxyData.get(key) != null);
	}

	public static void remove(SocketChannel key) {
		mapProxyChannel2ProxyData.remove(key);
	}

	public static void removeData(SocketChannel key) {
		// Registers the channel if it is absent, then drops only the stored request; the other
		// fields stay.
		ProxyData pd = setPrepare(key);
		pd.requestData = null;
	}

	public static void set(SocketChannel key, SocketChannel clientChan,
			ServerDataEvent requestData, MyProxy proxy, boolean isConnect) {
		ProxyData pd = setPrepare(key);
		pd.clientChannel = clientChan;
		pd.requestData = requestData;
		pd.myProxy = proxy;
		pd.isConnectRequest = isConnect;
		// Only this full set call starts the request timer; the partial setters leave it alone.
		pd.startRequestTime = System.currentTimeMillis();
	}

	public static void setClientChannel(SocketChannel key, SocketChannel clientChan) {
		ProxyData pd = setPrepare(key);
		pd.clientChannel = clientChan;
	}

	public static void setConnectRequest(SocketChannel key, boolean isConnectRequest) {
		ProxyData pd = setPrepare(key);
		pd.isConnectRequest = isConnectRequest;
	}

	public static void setMyProxy(SocketChannel key, MyProxy proxy) {
		ProxyData pd = setPrepare(key);
		pd.myProxy = proxy;
		pd.setLastActivityTime();
	}

	public static ProxyData setPrepare(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null) {
			pd = new ProxyData();
			mapProxyChannel2ProxyData.put(key, pd);
		}
		pd.setLastActivityTime();
		return pd;
	}

	public static void setRequestData(SocketChannel key, ServerDataEvent requestData) {
		ProxyData pd = setPrepare(key);
		pd.requestData = requestData;
		pd.setLastActivityTime();
	}


	/**
	 * Read-once: returns the stored start time and resets it to 0, so a second call returns 0
	 * until set runs again; unknown channels also give 0.
	 */
	public static long getStartRequestTime(SocketChannel key) {
		ProxyData pd = (ProxyData) mapProxyChannel2ProxyData.get(key);
		if (pd == null) {
			return 0;
		}
		long  tmp = pd.startRequestTime;
		pd.startRequestTime = 0;
		return tmp;
	}

}
