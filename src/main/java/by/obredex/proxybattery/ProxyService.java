/*
 * Android service that runs a SimpleProxy on a background thread while keeping itself in the
 * foreground with a status notification and holding WiFi and partial wake locks. onStartCommand
 * reads the port and user agent from the intent and calls start, which marks the service running,
 * launches the proxy thread, posts the notification and takes the locks. When the proxy thread
 * ends it calls stop, which undoes these steps; isRunning is the flag both the thread and stop
 * read. Each status change refreshes the notification and sends a broadcast to ScheduleReceiver,
 * and bound clients reach the instance through LocalBinder.
 */
package by.obredex.proxybattery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

public class ProxyService extends Service {	
    public static final int NOTIFICATION_ID = 1025;
    public static final String EXTRA_PORT = "EXTRA_1";
    public static final String EXTRA_USER_AGENT = "EXTRA_2";
    public volatile boolean isRunning = false;
    public SimpleProxy mProxy = null;
    public int mPort = 8080;
    public static int sStartPort = 8080;
    public BatteryActivity mContent = null;
    public ProxyList mProxyList = null;
	public String mUserAgent;
	
	public final IBinder mBinder = new LocalBinder(this);    
	
	public PowerManager.WakeLock mWakeLock = null;
	public WifiManager.WifiLock mWifiLock = null;
    
    final void d(String msg) {
        BatteryActivity.d(msg);
    }
    
    private int getMyNotificationId() {
        return NOTIFICATION_ID;
    }

    private Notification getNotification() {

        Intent notificationIntent = new Intent(this, BatteryActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing BatteryActivity to the front instead of
        // stacking a new one; FLAG_UPDATE_CURRENT keeps one pending intent and updates its extras.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(Intent.ACTION_ATTACH_DATA);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return new android.support.v4.app.NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_stat_proxybattery)
            .setContentText(toString())
            .setContentTitle("ProxyBattery status")
            .setContentIntent(contentIntent)
            .build();
    }

	public static int getStartPort() {
		return sStartPort;
	}

 	@Override
    public IBinder onBind(Intent intent) {
        d("onbind");
        return mBinder;
    }

    /**
     * Synchronized and guarded by isRunning, so repeated start commands do not start a second
     * proxy.
     */
    private synchronized void start() {
        d("start");
        if (!isRunning) {
            d("start running");
            // Set before the thread starts, because the thread's loop exits at once when it sees
            // isRunning false.
            isRunning = true;
            startProxy();
            startForeground(getMyNotificationId(), getNotification());
            notifyChangeStatus();
            startWakeLock();
        }
    }

    public static void setStartPort(int port) {
        sStartPort = port;
    }

    private void startProxy() {
        d("startProxy");
        Thread t = new Thread(new Runnable() {
			
			private static final long ERROR_RETRY_MILLIS_DEFAULT = 2000;

			@Override
			public void run() {
	        	int start_port = mPort;
	        	try {
	        		// Try up to five consecutive ports from the requested one, two attempts on each,
	        		// until a stop ends the running state
	        		ports:
			        for (int i = 0; i < 5; i++) {
		            	// Two tries per port; after a failed try the thread sleeps
		            	// ERROR_RETRY_MILLIS_DEFAULT before the next. From mPort 8080, two
		            	// failures move it to 8081, and ten failures in all end at 8084.
		            	for (int j = 2; j > 0; j--) {
			            	try {
				                if (!isRunning) break ports;
				                d("startProxy thread");
				                mPort = start_port + i;
				                mProxy = new SimpleProxy(mUserAgent);
				                // Once start returns without an exception, the following break
				                // ends both loops.
				                mProxy.start(mPort, ProxyService.this);
				                break ports;
			            	} catch (IOException e) {
			        			LogBuffer.logInfo(e.getMessage(), LogBuffer.MINIMAL);
			        			try {
			        				Thread.sleep(ERROR_RETRY_MILLIS_DEFAULT);
			        			} catch (InterruptedException e1) {
			        			}
			            	}
		            	}
			        }
		        } finally {
                    // Runs whenever this thread ends, whether start() returned or every attempt
                    // failed, so the service then drops out of the running state.
                    d("finally stop");
                    stop();
                    notifyChangeStatus();
		        }
			}
		});
        t.start();
    }


    final synchronized void stop() {
        d("stop");
        if (isRunning) {
            // Cleared first so the proxy thread's retry loop stops trying further ports, and
            // repeated calls from the thread's finally block and from onDestroy do nothing.
            isRunning = false;
            stopProxy();
            notifyChangeStatus();
            stopForeground(true);
            stopWakeLock();
        }
    }

    private void stopProxy() {
        d("stopProxy");
        if (mProxy != null) {
            mProxy.stop();
            mProxy = null;
        }
    }
    
    public int getPortConnected() {
        return mPort;
    }

    
    
    public boolean isConnected() {
    	return isRunning;
    }
    
    public void notifyChangeStatus() {
        d("notifyChangeStatus: isRunning = " + isRunning + ":" + super.toString());
        updateNotification();
        Intent sendIntent = new Intent(this, ScheduleReceiver.class);
        sendIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        // Picks up the port the running proxy reports before broadcasting, so getPortConnected
        // gives the port actually in use.
        if (mProxy != null) mPort = mProxy.getPort();
        sendBroadcast(sendIntent);
    }


    @Override
    public void onDestroy() {
        d("ondestroy");
        stop();
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        d("onstartcommand");
        // Keeps the current port when the intent has no EXTRA_PORT.
        mPort = intent.getIntExtra(EXTRA_PORT, mPort);
        // A missing EXTRA_USER_AGENT leaves mUserAgent null, and the next SimpleProxy is built
        // with that value.
        mUserAgent = intent.getStringExtra(EXTRA_USER_AGENT);
        start();
		// NOT_STICKY: if the process is killed, the system does not restart the service without a
		// new start request.
		return START_NOT_STICKY;
	}

	public void setContent(BatteryActivity content) {
		mContent = content;
		// Passed on only to a proxy that already exists; a proxy created later by startProxy does
		// not receive it here.
		if (mProxy != null)
			mProxy.setContent(content);
	}

	public void setProxyList(ProxyList proxyList) {
		mProxyList = proxyList;
	}


	public void startWakeLock() {
        // Lock WiFi so that it doesn't shut down.
        if (mWifiLock == null) {
	        // Taken from the application context; each lock object is created once and reused
	        // across start and stop cycles.
	        WifiManager wm = (WifiManager) getApplicationContext()
	                .getSystemService(Context.WIFI_SERVICE);
	        if (wm != null) {
	        	mWifiLock = wm.createWifiLock("wifilock");
	        }
        }
        if (mWifiLock != null) {
            if (!mWifiLock.isHeld()) {
    	        d("start wifi lock");
            	mWifiLock.acquire();
            }
        }
        // Lock CPU so that it doesn't sleep.
        if (mWakeLock == null) {
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        if (pm != null) {
	        	mWakeLock = pm.newWakeLock(
	        			PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "powerlock");
	        }
        }
        if (mWakeLock != null) {
            if (!mWakeLock.isHeld()) {
    	        d("start wake lock");
            }
        	mWakeLock.acquire();
        }
	}

	public void stopWakeLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
	        d("stop wifi lock");
    		mWifiLock.release();
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
	        d("stop wake lock");
    		mWakeLock.release();
        }
	}
	/**
     * Returns the current status of the proxy server
     */
    @Override
    public synchronized String toString() {
        if (!isRunning)
            return "stopped";
        String info = "starting/stopping server";
        if (mProxy != null) {
            String socketAddress = mProxy.getLocalSocketAddress();
            if (socketAddress != null)
                info = "listening: " + socketAddress;
        }
        return info;
    }

    public void updateNotification() {
        // Skipped when stopped, so no notification is posted again after stopForeground removed
        // it.
        if (!isRunning)
            return;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(getMyNotificationId(), getNotification());
    }

	

    public static class LocalBinder extends Binder {

        private final ProxyService service;

        public LocalBinder(ProxyService service) {
            this.service = service;
        }

        public ProxyService getService() {
            return service;
        }

    }
}
