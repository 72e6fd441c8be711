/*
 * Collects request bytes read from one channel as a list of copied buffers, and can decode them
 * into text to detect a CONNECT request. Additions lock the server's pendingData, so they line up
 * with other code that holds that lock.
 */
package by.obredex.proxybattery;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerDataEvent {
	public List dataList;
	public SocketChannel socketchan;
	public SimpleProxy server;
	public boolean wait_change = false;
	public boolean close_request = false;
	public int wait_change_counter = 0;

	public ServerDataEvent(SimpleProxy server, SocketChannel chan, ByteBuffer data) {
		this.server = server;
		this.socketchan = chan;
		dataList = new ArrayList(8);
		addData(data);
	}

	public void addData(ByteBuffer data) {
		if (data != null) {
			// Expects the caller's buffer in write mode: flip makes 0..position readable, so 120
			// written bytes give a 120-byte copy, rewound to 0 for reading.
			data.flip();
			ByteBuffer newData = ByteBuffer.allocate(data.limit());
			newData.put(data);
			newData.rewind();
			synchronized (server.pendingData) {
				this.dataList.add(newData);
			}
		}
	}

	public List getDataList() {
		return dataList;
	}

	public String getDataString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = dataList.iterator(); it.hasNext();) {
			ByteBuffer bb = (ByteBuffer) it.next();
			bb.rewind();
			try {
				sb.append(SimpleProxy.decoder.decode(bb));
				// Rewound again after decoding so the buffers stay readable from the start for
				// later users.
				bb.rewind();
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public boolean isConnectRequest() {
		if (dataList == null)
			return false;
		String request = getDataString();
		Map datamap = DataWorker.parseResponseOrRequest(request);
		return datamap.containsKey("CONNECT");
	}

	public ServerDataEvent setCloseRequest() {
		this.close_request   = true;
		return this;
	}
	
}
