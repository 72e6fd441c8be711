package by.obredex.proxybattery;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleProxy implements Runnable
{
    public static Charset charset = Charset.forName("ISO-8859-1");
    public static CharsetDecoder decoder = charset.newDecoder();

    public static final int BIN_SIZE_TO_LOG = 64;
    public static final int TEXT_SIZE_TO_LOG = 1024;

    public static void logByteArray(String prefix, byte[] bytearr, int minLevel)
    {
        try {
            // Decodes at most the first 1024 bytes as UTF-8. Text that looks like HTTP headers (a
            // blank line and ": ") is logged whole; anything else is cut to 64 characters. UTF-8
            // is always supported, so the catch is not reached.
            String str = new String(Arrays.copyOfRange(bytearr, 0, Math.min(bytearr.length, TEXT_SIZE_TO_LOG)), "UTF-8");
            boolean printable = str.contains("\r\n\r\n") && str.contains(": ");
            if (!printable) {
            	if (str.length() > BIN_SIZE_TO_LOG) {
            		str = str.substring(0, BIN_SIZE_TO_LOG);
                }
            }
            logInfo(prefix + str, minLevel);
            return;
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Only the first buffer of the list is logged.
     */
    public static void logByteArray(String prefix, List byteArrayList) {
        if (byteArrayList == null || byteArrayList.size() <= 0)
            return;
        ByteBuffer buffer = (ByteBuffer) byteArrayList.get(0);
        logByteArray(prefix, buffer, LogBuffer.DEBUG);
    }

    public static void logByteArray(String prefix, ByteBuffer buffer, int minLevel) {
        // array() returns the whole backing array, ignoring position and limit, so a 16384-byte
        // readBuffer is logged from index 0.
        logByteArray(prefix, buffer.array(), minLevel);
    }

    /**
     * A negative level goes to BatteryActivity.d; zero and above go to LogBuffer with that level.
     */
    public static void logInfo(String msg, int minLevel) {
        if (minLevel < 0)
            BatteryActivity.d(msg);
        else
            LogBuffer.logInfo(msg, minLevel);
    }

    /**
     * Static, so a second started instance overwrites these references.
     */
    public static Thread mWorkerThread = null;
	public static Thread mListenerThread = null;
    public Selector mSelector;
    public DataWorker mWorker;
	public int port = -1;
    public ServerSocketChannel serverChannel = null;
    /**
     * One buffer is shared by every read; processData receives this same object each time, and the
     * next read() clears and overwrites it.
     */
    public ByteBuffer readBuffer = ByteBuffer.allocate(16384);
    public ProxyService mProxyService = null;

    // A list of ChangeRequest instances
    public List pendingChanges = Collections.synchronizedList(new LinkedList());

    // Maps a SocketChannel to a list of ByteBuffer instances
    public Map pendingData = Collections.synchronizedMap(new HashMap());
	public Map mapClientChannel2ProxyChannel = Collections.synchronizedMap(new HashMap());

    public SimpleProxy(String userAgent) {

    }

    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        SocketChannel socketChannel = serverSocketChannel.accept();
        socketChannel.configureBlocking(false);
        socketChannel.register(this.mSelector, SelectionKey.OP_READ);
        Socket socket = socketChannel.socket();
        logInfo("Accept: " + socket.getInetAddress(), LogBuffer.INFO);
    }

    private void closeViaDataQueue(SocketChannel socketChannel) {
    	if (socketChannel != null) {
	    	// The close goes through the same processData call as read data, with the empty
	    	// CLOSE_REQUEST marker in place of a buffer. A null channel is ignored.
	    	mWorker.processData(this, socketChannel, CLOSE_REQUEST);
    	}
    }

    /**
     * On success the stored request data is sent to the proxy and dropped from ProxyData. Missing
     * data closes the proxy channel and answers the client with 500. If finishConnect returns
     * false the key stays pending; an IOException marks the proxy failed for both modes.
     */
    private void finishConnection(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        MyProxy myProxy = ProxyData.getMyProxy(socketChannel);
        ServerDataEvent sde = ProxyData.getRequestData(socketChannel);
        SocketChannel clientSocketChannel = ProxyData.getClientChannel(socketChannel);

        // Finish the connection. If the connection operation failed
        // this will raise an IOException.
        try {
            if (socketChannel.finishConnect()) {
	            logInfo("FinishConnection to proxy: " + socketChannel.socket(), LogBuffer.DEBUG);
	            if (sde != null) {
		            List data = sde.getDataList();
		            if (data != null) {
		                logInfo("sending data to proxy", LogBuffer.DEBUG);
			            this.send(socketChannel, data);
			            ProxyData.removeData(socketChannel);
		            	return;
		            }
	            }
	            logInfo("Error: null data to sent to proxy", LogBuffer.DEBUG);
	            closeViaDataQueue(socketChannel);
	            if (clientSocketChannel != null)
		            sendHttp500(clientSocketChannel, new Exception("lost proxy data"));
            }
            else
	            logInfo("connection not ready", LogBuffer.DEBUG);
        } catch (IOException e) {
            logInfo("FinishConnectException: " + e, LogBuffer.DEBUG);

	        closeViaDataQueue(socketChannel);

            myProxy.setBothFail();

	        if (clientSocketChannel != null)
		        sendHttp500(clientSocketChannel, e);
        }
    }

	/**
	 * A null exception message becomes the text "null" through string concatenation.
	 */
	private void sendHttp500(SocketChannel clientSocketChannel, Exception e) {
		sendAndClose(clientSocketChannel, ("HTTP/1.1 500 Fail\r\n" +
                "Content-Type: text/plain; charset=utf-8\r\n" +
                "\r\n" + e.getMessage()).getBytes());
	}

	/**
	 * this.port must already be set; start() assigns it first. The status notification comes after
	 * binding, so the bound address is available to it.
	 */
	private Selector initSelector() throws IOException {
        // Create a new selector
        Selector socketSelector = SelectorProvider.provider().openSelector();

        // Create a new non-blocking server socket channel
        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.configureBlocking(false);

        // Bind the server socket to the specified port
        InetSocketAddress isa = new InetSocketAddress(this.port);
        try {
            this.serverChannel.socket().bind(isa);
        } catch (IOException e) {
            // A port in use leaves nothing open behind it
            this.serverChannel.close();
            socketSelector.close();
            throw e;
        }

        // Register the server socket channel, indicating an interest in
        // accepting new connections
        this.serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);

        logInfo("listen ServerSocket: " + serverChannel.socket().getLocalSocketAddress(), LogBuffer.INFO);

        if (mProxyService != null)
        	mProxyService.notifyChangeStatus();

        return socketSelector;
    }

    /**
     * countread stays -1 when read throws, so an error and a clean end of stream take the same
     * cancel-and-close path. A read of 0 bytes does nothing.
     */
    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        this.readBuffer.clear();

        int countread = -1;
        // Attempt to read off the channel
        try {
            countread = socketChannel.read(this.readBuffer);
            logInfo("Read " + countread + " bytes, " + socketChannel.socket().getInetAddress(), LogBuffer.DEBUG);
        } catch (IOException e) {
            // The remote forcibly closed the connection; the channel
            // is closed below as at end of stream.
            logInfo(BatteryActivity.exceptionMessage(e), LogBuffer.DEBUG);

            setFailIfProxy(socketChannel);
        }

        if (countread == -1) {
            // Remote entity shut the socket down cleanly. Do the
            // same from our end and cancel the channel.

	        key.cancel();

            closeViaDataQueue(socketChannel);
        } else if (countread > 0) {
            bytesRead(socketChannel, countread);
            // Hand the data off to our worker thread
            this.mWorker.processData(this, socketChannel, this.readBuffer);
        }
    }

	public synchronized void bytesRead(SocketChannel socketChannel, long bytesReceived) {
		MyProxy myProxy = ProxyData.getMyProxy(socketChannel);
		if (myProxy != null)
			myProxy.addBytesRead(bytesReceived, ProxyData.isConnectRequest(socketChannel));
	}

    public synchronized void bytesWritten(SocketChannel socketChannel, long bytesSent) {
        MyProxy myProxy = ProxyData.getMyProxy(socketChannel);
	    if (myProxy != null)
        	myProxy.addBytesWritten(bytesSent, ProxyData.isConnectRequest(socketChannel));
    }

	/**
	 * Holds the pendingData lock so send() cannot append while the queue is drained. On a partial
	 * write the buffer stays at the head with its position kept, and writing resumes on the next
	 * OP_WRITE.
	 */
	private void write(SelectionKey key) throws IOException
    {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        synchronized (this.pendingData)
        {
            List queue = (List) this.pendingData.get(socketChannel);

            if (queue != null)
            {
                // Write until there's not more data ...
                while (!queue.isEmpty())
                {
                    ByteBuffer buffer = (ByteBuffer) queue.get(0);
                    logByteArray(buffer.remaining() + " bytes, write to " + socketChannel.socket().getInetAddress() + ": ", queue);
                    try {
	                    int bytesWritten = socketChannel.write(buffer);
	                    logInfo("bytes written: " + bytesWritten, LogBuffer.DEBUG);
	                    bytesWritten(socketChannel, bytesWritten);
                    } catch (IOException e) {
                        setFailIfProxy(socketChannel);
                        // Rethrown so the run loop cancels the key and closes the channel.
                        throw e;
                    }

                    if (buffer.remaining() > 0)
                    {
                        // ... or the socket's buffer fills up
                        break;
                    }
                    queue.remove(0);
                }

                // The key may have been cancelled meanwhile, and interestOps on a cancelled key
                // throws CancelledKeyException.
                if (queue.isEmpty() && key.isValid())
                {
                    // We wrote away all data, so we're no longer interested
                    // in writing on this socket. Switch back to waiting for
                    // data.
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
            else {
                logInfo(socketChannel.toString() + ": dataQueue null", LogBuffer.DEBUG);
            }
        }

    }

	/**
	 * When the request type is unknown (null), the proxy is marked failed for both modes.
	 */
	public synchronized void setFailIfProxy(SocketChannel socketChannel) {
        MyProxy myProxy = ProxyData.getMyProxy(socketChannel);
        Boolean connectRequest = ProxyData.isConnectRequest(socketChannel);
        if (myProxy != null) {
            if (connectRequest != null) {
                if (connectRequest)
                    myProxy.setConnectFail();
                else
                    myProxy.setPlainFail();
            }
            else
                myProxy.setBothFail();
        }
    }


    // сброс счетчиков при удалении сокета
    public void clean(SocketChannel socketChannel) {
	    cleanIfProxy(socketChannel);
	    cleanIfClient(socketChannel);
	    pendingData.remove(socketChannel);
    }

    public synchronized void cleanIfClient(SocketChannel socketChannel) {
	    if (socketChannel != null)
            mapClientChannel2ProxyChannel.remove(socketChannel);
    }

    public synchronized void cleanIfProxy(SocketChannel socketChannel) {
	    if (socketChannel != null && ProxyData.isSet(socketChannel))
		    ProxyData.remove(socketChannel);	// clean proxy to request client
    }

    /**
     * A zero-length marker buffer. read() only hands buffers to the worker when countread > 0, so
     * real data is never empty.
     */
    public final static ByteBuffer CLOSE_REQUEST = ByteBuffer.wrap(new byte[0]);

	/**
	 * Iterating a synchronizedMap view requires holding the map's lock. Only client channels are
	 * closed here; proxy channels are left to ProxyData.closeAll().
	 */
	public void closeAllChannels() {
		synchronized (mapClientChannel2ProxyChannel) {
			Set channels = mapClientChannel2ProxyChannel.keySet();
			Iterator it = channels.iterator();
			while (it.hasNext()) {
				SocketChannel channel = (SocketChannel) it.next();
				try {
					if (channel.isOpen())
						channel.close();
				} catch (IOException e) {
				}
			}
			mapClientChannel2ProxyChannel.clear();
		}
		ProxyData.closeAll();
	}

	public String getLocalSocketAddress() {
        if (serverChannel == null)
            return null;
        ServerSocket socket = serverChannel.socket();
        if (socket == null) return null;
        if (socket.getLocalSocketAddress() == null)
            return null;
        String result = "";
        try {
            Iterator ifaces = BatteryActivity.getInetAddresses().iterator();
            while (ifaces.hasNext()) {
                InetAddress addr = (InetAddress) ifaces.next();
                if (!addr.isAnyLocalAddress()) {
                    result += (result.length() > 0 ? " " : "") + addr.getHostAddress() + ":" + socket.getLocalPort();
                }
            }
            if (result.length() > 0)
                result = " " + result;
            return result;
        } catch (SocketException e) {
        }
        return result;
    }

	public int getPort() {
		return port;
	}

    public MyProxy getTarget(boolean connectRequest) {
        MyProxy result = TabFragment.getProxyList().getProxy(connectRequest);
        if (result != null) {
        	result.setLastLeasedTime();
        	logInfo("getTarget: " + result.hostport() + (connectRequest?" SSL":""), LogBuffer.DEBUG);
        }
        return result;
    }

    /**
     * The new channel is connected but not registered here. Registration with OP_CONNECT is queued
     * for the selector thread, and the ProxyData entry is what finishConnection later reads to
     * find the request data and the client.
     */
    public void proxyConnection(ServerDataEvent sde) throws IOException {

        // Create a non-blocking socket channel
        logInfo("proxyConnection", LogBuffer.DEBUG);

        boolean connectRequest = sde.isConnectRequest();

        SocketChannel socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        MyProxy myProxy = getTarget(connectRequest);
        if (myProxy == null) {
            socketChannel.close();
            throw new IOException("Unable to find suitable proxy");
        }

        // Kick off connection establishment
        try {
            // A non-blocking connect normally returns before completion; completion is reported
            // later through OP_CONNECT.
            socketChannel.connect(myProxy.getInetSocketAddress());
        } catch (Exception e) {
            myProxy.setBothFail();
            logInfo("error connection proxy: " + BatteryActivity.exceptionMessage(e), LogBuffer.INFO);
            socketChannel.close();
            throw new IOException(e);
        }

        // Queue a channel registration since the caller is not the
        // selecting thread. As part of the registration we'll register
        // an interest in having the channel connect reported to us.

        // Serialize the request here to ensure that it is in the
        // server's main memory before it initiates the connect; the
        // request data is stored before the registration is queued, so
        // finishConnection always finds it
        mapClientChannel2ProxyChannel.put(sde.socketchan, socketChannel);
        ProxyData.set(socketChannel, sde.socketchan, sde, myProxy, connectRequest);
        synchronized (this.pendingChanges) {
                this.pendingChanges.add(new ChangeRequest(socketChannel,
                        ChangeRequest.REGISTER, SelectionKey.OP_CONNECT));
        }

        logInfo("connecting proxy " + myProxy.hostport(), LogBuffer.INFO);

        this.mSelector.wakeup();
    }

    public void run() {
        Set monitorChannels = new HashSet();

        // Runs on the listener thread, which owns the selector. Other threads only queue
        // ChangeRequests and call wakeup(), because registering or changing interest ops from
        // another thread would race with select(). REGISTER registers, CHANGEOPS changes interest
        // ops, CLOSE cancels the key and defers the close.
        while (!Thread.interrupted()) {
            // Process any pending changes
            synchronized (this.pendingChanges) {
                Iterator changes = this.pendingChanges.iterator();
                while (changes.hasNext()) {
                    ChangeRequest change = (ChangeRequest) changes.next();
                    logInfo("change op to: " + change.ops, LogBuffer.DISABLE);
                    SocketChannel channel = change.socketchan;
                    if (channel == null)
                        continue;

	                SelectionKey key = channel.keyFor(this.mSelector);
                    switch (change.type) {
                    case ChangeRequest.CHANGEOPS:
                        if (key != null && key.isValid())
	                        key.interestOps(change.ops);
                        break;
                    case ChangeRequest.REGISTER:
                        try {
                            channel.register(this.mSelector, change.ops);
                        } catch (ClosedChannelException e) {
                            // The key will automatically already be
                            // cancelled if a channel closes. It would
                            // cause an exception to cancel it again.
	                        // And cancel ChannelRequest also
	                        monitorChannels.add(channel);
                        }
                        break;
                    case ChangeRequest.CLOSE:
                        if (key != null && key.isValid()) {
                            key.cancel();
                        }
                        if (channel.isOpen()) {
	                        logInfo("OP=Close " + channel.socket(), LogBuffer.DISABLE);
                            monitorChannels.add(channel);
                        }
                        break;
                    }
                }
                // Clearing is safe because every producer adds under the same lock, so no request
                // can arrive between the loop and this call.
                this.pendingChanges.clear();
            }

	        // Wait for an event one of the registered channels
            try {
                // The 500 ms timeout makes the interrupt flag get checked at least twice a second
                // even when nobody calls wakeup().
                mSelector.select(500);

                Set selectedKeys = mSelector.selectedKeys();
                synchronized (selectedKeys)
                {
                	if (selectedKeys.size() > 0)
                            BatteryActivity.d("selectedKeys.size=" + selectedKeys.size());
                    // Iterate over the set of keys for which events are available
                    Iterator selectedKeysIter = selectedKeys.iterator();
                    while (selectedKeysIter.hasNext()) {
                        SelectionKey key = (SelectionKey) selectedKeysIter.next();
                        // The key is removed before it is handled; otherwise the selector would
                        // keep it in the selected set and report it again.
                        selectedKeysIter.remove();

                        if (!key.isValid())
                            continue;

                        try {
                            // Check what event is available and deal with it
                            if (key.isConnectable()) {
                                // Only one event is handled per key per pass, tested in this
                                // order, so a key that is both readable and writable is written on
                                // a later pass.
                                this.finishConnection(key);
                            } else if (key.isAcceptable())
                                this.accept(key);
                            else if (key.isReadable())
                                this.read(key);
                            else if (key.isWritable())
                                this.write(key);
                        } catch (IOException e) {
                            logInfo("Selector: " + BatteryActivity.exceptionMessage(e), LogBuffer.DISABLE);
                            // Any IOException from a handler, including one rethrown by write(),
                            // cancels the key and routes a socket channel's close through the
                            // worker. The server's key, whose channel stop() has closed under
                            // accept(), is only cancelled.
                            key.cancel();
                            if (key.channel() instanceof SocketChannel)
	                            closeViaDataQueue((SocketChannel) key.channel());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (CancelledKeyException e) {
                e.printStackTrace();
        	}

            // Channels collected above are closed only after the select pass. For a proxy channel,
            // the client is closed too, and the proxy is marked failed for this request mode if it
            // sent back zero bytes. Channels that are already closed are skipped entirely.
            Iterator it = monitorChannels.iterator();
            while (it.hasNext()) {
            	SocketChannel channel = (SocketChannel) it.next();
                if (!channel.isOpen())
	                continue;
                // cleaning monitorChannels
            	logInfo("Close: " + channel.socket(), LogBuffer.DEBUG);
	            try {
		            channel.close();
	            } catch (IOException e) {
		            e.printStackTrace();
	            }
                SocketChannel clientSocketChannel = ProxyData.getClientChannel(channel);
                // The map is keyed by client channel, so this lookup is non-null only when the
                // channel being closed is a client; the paired proxy channel is then closed as
                // well.
                SocketChannel pairedProxyChannel = (SocketChannel) mapClientChannel2ProxyChannel.get(channel);
                if (clientSocketChannel != null) {
                	closeViaDataQueue(clientSocketChannel);
	                long bytesReceived = ProxyData.getBytesReceivedFrom(channel);
	
	                MyProxy myProxy = ProxyData.getMyProxy(channel);
	                if (bytesReceived == 0 && myProxy != null) {
	                    if (ProxyData.isConnectRequest(channel)) {
		                    myProxy.setConnectFail();
	                    }
	                    else
	                        myProxy.setPlainFail();
	                }
                }
	            closeViaDataQueue(pairedProxyChannel);
	            clean(channel);
            }
            monitorChannels.clear();
        }
        // A closed channel still registered with the selector keeps its socket until the selector
        // drops its key, so closing the selector frees the listening port.
        try {
            mSelector.close();
        } catch (IOException e) {
        }
    }

    public void send(SocketChannel socket, ByteBuffer buffer) {
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>(1);
        buffers.add(buffer);
        this.send(socket, buffers);
    }

    /**
     * Appends the buffers to the channel's queue in order, then asks for OP_WRITE, so that the
     * selector thread never finds the channel writable before its data is queued. Each buffer is
     * rewound, so it is written from position 0. The caller's list is emptied afterwards.
     */
    public void send(SocketChannel socket, List data) {
    	logInfo("sent data to: " + socket.socket() + " queue", LogBuffer.DEBUG);

        // Queue the data we want written
        synchronized (this.pendingData) {

            List queue = (List) this.pendingData.get(socket);
            if (queue == null) {
                queue = new ArrayList();
                this.pendingData.put(socket, queue);
            }
            Iterator iterator = data.iterator();
            while (iterator.hasNext()) {
	            ByteBuffer next = (ByteBuffer) iterator.next();
	            next.rewind();
	            queue.add(next);
            }
            data.clear();
        }

	    synchronized (this.pendingChanges) {
		    // Then indicate we want the interest ops set changed
		    this.pendingChanges.add(new ChangeRequest(socket, ChangeRequest.CHANGEOPS, SelectionKey.OP_WRITE));
	    }

        // Finally, wake up our selecting thread so it can make the required changes

        this.mSelector.wakeup();
    }

	public void sendAndClose(SocketChannel channel, byte[] data) {
		send(channel, ByteBuffer.wrap(data));
		closeViaDataQueue(channel);
	}

	public void sendAndClose(SocketChannel channel, List list) {
		send(channel, list);
		closeViaDataQueue(channel);
	}
	
	/**
	 * The close itself happens on the selector thread after the next select pass.
	 */
	public void sendClose(SocketChannel channel) {
		if (channel != null) {
	        synchronized (this.pendingChanges) {
	        	this.pendingChanges.add(new ChangeRequest(
	                    channel, ChangeRequest.CLOSE, 0));
	        }

	        // Finally, wake up our selecting thread so it can make the required changes
	        this.mSelector.wakeup();
		}
	}
	
	public void setContent(BatteryActivity content) {
        this.mContent = content;
    }

	public BatteryActivity mContent = null;
	
	/**
	 * Blocks the caller on the listener thread's monitor until stop() calls notifyAll, or the
	 * thread ends, which also notifies its waiters.
	 */
	public void start(int port, ProxyService proxyService) throws IOException {
    	this.mProxyService = proxyService;
		this.port = port;
		mSelector = this.initSelector();
        mWorker = new DataWorker();
        mWorkerThread = new Thread(mWorker);
        mWorkerThread.setDaemon(false);
        mWorkerThread.start();

        mListenerThread = (new Thread(this));
        mListenerThread.setDaemon(false);
        mListenerThread.start();

        synchronized (mListenerThread) {
            try {
                mListenerThread.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Interrupting the listener thread makes a blocked select() return, and the loop then exits on
     * its interrupt check and closes the selector, which frees the port.
     */
    public void stop() {
        try {
            serverChannel.close();
        } catch (IOException e) {
        }
        closeAllChannels();
        if (mListenerThread != null) {
            synchronized (mListenerThread) {
                mListenerThread.notifyAll();
            }
	        mListenerThread.interrupt();
            mListenerThread = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.interrupt();
            mWorkerThread = null;
        }
    }

}
