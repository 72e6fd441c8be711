/*
 * Routes data read from socket channels on a worker thread. processData, called by the reading
 * side, merges each chunk into one pending event per channel and wakes the worker; run drains the
 * queues and hands each event to try2send. try2send forwards an upstream proxy's reply to its
 * client channel after checking the status line, or forwards client data to the mapped proxy
 * channel; for a channel with neither mapping, it starts a proxy connection once the header block
 * ends. Close requests travel through a second queue and are issued after the queue lock is
 * released, and static helpers turn a message into a header map.
 */
package by.obredex.proxybattery;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class DataWorker implements Runnable {

	public static final String RNRN = "\r\n\r\n";
	public static final String RN = "\r\n";
	public static final String NN = "\n\n";

	public static Pattern http200 = Pattern.compile("^HTTP/\\d\\.\\d 200 ");

	/**
	 * Holds the events waiting to be routed; its monitor also guards socketChannelDataMap and
	 * mPending, and the worker waits on it.
	 */
	public final List serverDataEventQueue = new LinkedList();
	public final List serverDataCloseEventQueue = new LinkedList();

	/**
	 * Maps a channel to its pending event, so later chunks join that event instead of creating a
	 * second one.
	 */
	public final Map socketChannelDataMap = new HashMap();

	/**
	 * Set with each notify, so that an event queued while the worker is busy is not left waiting
	 * for the next time-out. Guarded by serverDataEventQueue.
	 */
	public boolean mPending = false;

	/**
	 * Splits on CRLF and then at the first colon plus any following spaces, so "Host:  a.b" gives
	 * host -> a.b; lines without a colon are skipped, and a repeated name keeps its last value.
	 */
	public static Map parseHeaders(String headers) {
		String hb[];
		String he[];
		hb = headers.split(RN);
		int i;
		Map<String, String> map = new HashMap<String, String>();

		for (i = 0; i < hb.length; i++) {
			he = hb[i].split("\\: *", 2);
			if (he.length == 2) {
				map.put(he[0].toLowerCase(), he[1]);
			}
		}
		return map;
	}

	/**
	 * Headers are the text before the first CRLFCRLF and the body is the text after it; with no
	 * blank line the whole text counts as headers and the body is empty. The added keys are upper
	 * case, so they cannot clash with the lowercased header names.
	 */
	public static Map parseResponseOrRequest(String req) {
		String headers;
		String body = "";
		if (req.contains(RNRN)) {
			int i = req.indexOf(RNRN);
			headers = req.substring(0, i);
			body = req.substring(i + 4);
		} else {
			headers = req;
		}
		Map<String, String> map = DataWorker.parseHeaders(headers);
		map.put("BODY", body);
		map.put("HEADERS", headers);
		SimpleProxy.logInfo("RequestLine headers=" + headers, LogBuffer.DEBUG);
		final String rl[] = headers.split(RN);
		if (rl != null && rl.length > 0) {
			if (rl[0].startsWith("CONNECT ")) {
				map.put("CONNECT", "");
			}
		}
		SimpleProxy.logInfo("RequestLine=" + rl[0], LogBuffer.DEBUG);
		return map;
	}

	/**
	 * Each byte array is decoded separately and appended; a chunk that fails to decode is left
	 * out, and the rest are still parsed.
	 */
	public static Map parseResponseOrRequest(List buffers) {
		StringBuffer sb = new StringBuffer();
		Iterator itrb = buffers.iterator();
		while (itrb.hasNext()) {
			byte[] b = (byte[]) itrb.next();
			try {
				CharBuffer cb = SimpleProxy.decoder.decode(ByteBuffer.wrap(b));
				sb.append(cb);
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
		}
		return parseResponseOrRequest(sb.toString());
	}

	/**
	 * A blank line, in either CRLF or bare LF form, means the request's header block is complete.
	 */
	private boolean testRequestReady(ServerDataEvent evt) {
		String msg = evt.getDataString();
		System.out.println("testRequestReady=" + msg );
		return msg.contains(RNRN) || msg.contains(NN);
	}

	/**
	 * Scores the proxy behind a channel by the status code of a reply that begins with HTTP/, and
	 * returns true when that code counts as a failure.
	 */
	private boolean analizeProxyResponse(ServerDataEvent evt) {
		final SocketChannel clientChannel = evt.socketchan;
		final MyProxy p = ProxyData.getMyProxy(clientChannel);
		boolean bad_resp = false;

		if (p != null) {
			String msg = evt.getDataString();

			if  (msg != null && msg.startsWith("HTTP/")) {
				int i;
				boolean connect_request = ProxyData.isConnectRequest(clientChannel);
				String sa[] = msg.split(" ", 3);
				if (sa.length > 1) {
					try {
						// A non-numeric second token is caught below and leaves both the proxy's
						// record and the result unchanged.
						i =  Integer.parseInt(sa[1]);
						long startTime = ProxyData.getStartRequestTime(clientChannel);
						// For a CONNECT tunnel only 200 succeeds. For plain requests, 2xx, 416 and
						// 304 succeed, while 301, 302 and any code from 400 up fail, so "HTTP/1.1
						// 407 ..." marks a plain failure; 1xx and other 3xx codes change nothing.
						if (connect_request) {
							if (i == 200) {
								p.setConnectSuccess(startTime);
							} else {
								p.setConnectFail();
								bad_resp = true;
							}
						} else {
							if (i >= 200 && i < 300 || (i == 416) // Range
									|| (i == 304)) { // Not modified
								p.setPlainSuccess(startTime);
							} else if (i >= 400 || (i == 301) || (i == 302)) {
								p.setPlainFail();
								bad_resp = true;
							}
						}
						SimpleProxy.logInfo(p.hostport() + ": response=" + i	+ ", SSL=" + connect_request, LogBuffer.DEBUG);
					}  catch(NumberFormatException e) {}
				}
			}
			// Counts the decoded text length of every chunk from a known proxy, whether or not the
			// chunk holds a status line.
			ProxyData.addBytesReceivedFrom(clientChannel, msg.length());
		}
		return bad_resp;
	}

	/**
	 * Every call creates its own Timer, which ends once its close is issued. The close is issued
	 * after the delay, not right after the data is sent.
	 */
	public static void try2close_delayed(final ServerDataEvent evt, long delay) {
		if (evt == null) {
			return;
		}
		final SocketChannel closing_chan = evt.socketchan;
		final SimpleProxy server = evt.server;
		if (server == null || closing_chan == null || !closing_chan.isOpen()) {
			return;
		}
		SimpleProxy.logInfo("try2close delayed: " + closing_chan.socket(), LogBuffer.DEBUG);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				server.sendClose(closing_chan);
				timer.cancel();
			}
		}, delay);
	}

	public void processData(SimpleProxy server, SocketChannel socketChannel, ByteBuffer data) {
		// CLOSE_REQUEST is matched by identity as a marker buffer, not by its content.
		if (data == SimpleProxy.CLOSE_REQUEST) {
			ServerDataEvent event = new ServerDataEvent(server, socketChannel, null).setCloseRequest();
			SimpleProxy.logInfo("add CLOSE_REQUEST to serverDataCloseEventQueue", LogBuffer.DISABLE);
			synchronized (serverDataCloseEventQueue) {
				serverDataCloseEventQueue.add(event);
			}
			// The worker waits on the data queue's monitor, so the wake-up goes there even for a
			// close.
			synchronized (serverDataEventQueue) {
				mPending = true;
				serverDataEventQueue.notify();
			}
			return;
		}
		// Data for a channel that already has an event is merged into that event, which is queued
		// again only if it has left the queue (its wait ran out); the entry goes when the request is
		// sent or the channel's close is taken. Clearing wait_change lets a request that was
		// waiting for more headers be tried again.
		synchronized (serverDataEventQueue) {
			ServerDataEvent previousEvt = (ServerDataEvent) socketChannelDataMap.get(socketChannel);
			if (previousEvt == null) {
				previousEvt = new ServerDataEvent(server, socketChannel, data);
				serverDataEventQueue.add(previousEvt);
				SimpleProxy.logInfo("add to serverDataEventQueue", LogBuffer.DISABLE);
			} else {
				previousEvt.addData(data);
				previousEvt.wait_change = false;
				if (!serverDataEventQueue.contains(previousEvt)) serverDataEventQueue.add(previousEvt);
				SimpleProxy.logInfo("change data serverDataEventQueue", LogBuffer.DISABLE);
			}
			socketChannelDataMap.put(socketChannel, previousEvt);
			mPending = true;
			serverDataEventQueue.notify();
		}
	}

	@Override
	public void run() {
		ServerDataEvent evt;
		int result;
		Iterator itrs;
		List todelete = new ArrayList();
		List dcdelete = new LinkedList();
		while (!Thread.interrupted()) {
			synchronized (serverDataEventQueue) {

				try {
					// Waits at most 10 seconds, so waiting events still have their counters
					// advanced when no new data arrives; mPending skips the wait when work was
					// queued during the previous pass.
					if (!mPending) serverDataEventQueue.wait(10000L);
					mPending = false;
				} catch (InterruptedException e) {
					// The wait cleared the flag; set it again so the loop ends after this pass.
					Thread.currentThread().interrupt();
				}

				// The close requests are taken before this pass's data events, so that all data
				// that came before a close is handled before it; a close that comes during the pass
				// waits for the next one. The closes run after the locks are released.
				synchronized (serverDataCloseEventQueue) {
					itrs = serverDataCloseEventQueue.iterator();
					while (itrs.hasNext()) {
						evt = (ServerDataEvent) itrs.next();
						if (evt == null || evt.close_request == false) {
							continue;
						}
						SimpleProxy.logInfo("dataevent close_request", LogBuffer.DISABLE);
						socketChannelDataMap.remove(evt.socketchan);
						dcdelete.add(evt);
					}
					serverDataCloseEventQueue.clear();
				}

				itrs = serverDataEventQueue.iterator();
				while (itrs.hasNext()) {
					evt = (ServerDataEvent) itrs.next();
					if (evt == null) {
						SimpleProxy.logInfo("dataevent null", LogBuffer.DEBUG);
						continue;
					}
					SocketChannel socketChannel = evt.socketchan;
					if (evt.wait_change) {
						// An event still waiting for headers leaves the queue on the first pass
						// that finds its counter above 33; its map entry is kept.
						if (evt.wait_change_counter > 33) {
							todelete.add(evt);
							SimpleProxy.logInfo("wait_change_counter exceed max value: "
									+ socketChannel.socket(), LogBuffer.DEBUG);
						} else {
							evt.wait_change_counter++;
							SimpleProxy.logInfo("wait_change: "	+ socketChannel.socket(), LogBuffer.DISABLE);
						}
						continue;
					}					
					SimpleProxy.logInfo("dataevent try2send: "	+ socketChannel.socket(), LogBuffer.DISABLE);
					// Results 1, 2 and 3 mean the data was forwarded or a connection was started;
					// -1 means the headers are incomplete, and -2 means proxyConnection failed.
					result = try2send(evt);
					if (result == -1) {
						evt.wait_change = true;
						continue;
					}
					// Any result other than -1 ends the event; -2 also schedules its channel for
					// closing.
					todelete.add(evt);
					socketChannelDataMap.remove(socketChannel);					
					if (result < 0) {
						SimpleProxy.logInfo("dataevent close_request: " + socketChannel.socket(), LogBuffer.DISABLE);
						dcdelete.add(evt);
					}
				}
				// Removal waits until after the loop because removing from the list while its
				// iterator is open would throw ConcurrentModificationException.
				serverDataEventQueue.removeAll(todelete);
				todelete.clear();
			}
			itrs = dcdelete.iterator();
			while (itrs.hasNext()) {
				evt = (ServerDataEvent) itrs.next();
				try2close(evt);
			}
			dcdelete.clear();
		}
	}

	/**
	 * Returns the hex form of the text's UTF-8 bytes read as an unsigned number, left-padded with
	 * zeros to at least 40 digits; "A" gives 38 zeros followed by 41.
	 */
	public String toHex(String arg) {
		try {
			return String.format("%040x", new BigInteger(1, arg.getBytes("UTF-8")));
		} catch(UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Returns false without acting when the event has no server or channel, or when the channel is
	 * already closed.
	 */
	public boolean try2close(ServerDataEvent evt) {
		final SocketChannel closing_chan = evt.socketchan;
		final SimpleProxy server = evt.server;
		if (server == null || closing_chan == null || !closing_chan.isOpen()) {
			return false;
		}
		SimpleProxy.logInfo(
				"try2close: " + closing_chan.socket(), LogBuffer.DISABLE);
		server.sendClose(closing_chan);
		return true;
	}

	/**
	 * The direction comes from the channel's mappings: a channel that ProxyData ties to a client
	 * is an upstream proxy, a channel in mapClientChannel2ProxyChannel is a client with an open
	 * proxy link, and any other channel carries a new request.
	 */
	public int try2send(ServerDataEvent evt) {
		boolean bad_resp = false;
		final SimpleProxy server = evt.server;
		final SocketChannel socketChannel = evt.socketchan;
		final SocketChannel clientChannel = ProxyData
				.getClientChannel(socketChannel);
		boolean proxy_data = clientChannel != null;
		List buffers = evt.getDataList();
		if (proxy_data) {
			SimpleProxy.logInfo(
					"try2send ProxyChannelEvent: "	+ socketChannel.socket(), LogBuffer.DEBUG);
			bad_resp = analizeProxyResponse(evt);
			// If the proxy side is no longer connected, the data is still passed on and the client
			// channel is closed along with it.
			if (socketChannel.isConnected()) {
				if (bad_resp) {
					BatteryActivity.d("bad response, closing proxy: " + socketChannel.socket());
					server.send(clientChannel, buffers);
					// The reply still reaches the client; only this event's proxy channel is
					// closed, two seconds later.
					try2close_delayed(evt, 2000L);
				} else {	
					server.send(clientChannel, buffers);
				}
			} else {
				server.sendAndClose(clientChannel, buffers);
			}
			return 1;
		} else {
			SocketChannel recipient = (SocketChannel) server.mapClientChannel2ProxyChannel.get(socketChannel);
			if (recipient != null) {
				SimpleProxy.logInfo(
						"try2send ClientChannelEvent: " + socketChannel.socket(), LogBuffer.DEBUG);
				if (socketChannel.isConnected()) {
					server.send(recipient, buffers);
				} else {
					server.sendAndClose(recipient, buffers);
				}
				return 2;
			} else {
				SimpleProxy.logInfo("try2send ProxyConnectionRequest: "	+ socketChannel.socket(), LogBuffer.DEBUG);
			}
			// Until the headers are complete, the -1 result keeps the event queued.
			if (testRequestReady(evt)) {
				try {
					server.proxyConnection(evt);
					return 3;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On -2, run closes this channel.
				return -2;
			}
			return -1;
		}
	}
}
