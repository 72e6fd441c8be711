/*
 * Keeps the app's proxies in a map keyed by "host:port" and keeps a key array, sorted by priority,
 * whose positions match the rows of the list view. It also loads, prunes, leases and tests those
 * proxies. New entries come from a downloaded list or clipboard text through findAddProxies, or
 * from a newline-separated string. sortKeys rebuilds mapKeys by importance and then quality, and
 * the adapter methods turn each key into a row map for the UI. getProxy leases proxies from a
 * short-lived cache built by getProxyList, which prefers important entries and then high-quality
 * half-important ones. Test runs are AsyncTasks recorded in the static mAllRunningTask map, and
 * periodic runs are posted on a dedicated HandlerThread.
 */
package by.obredex.proxybattery;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import by.obredex.proxybattery.db.ProxyAnonHelper;
import by.obredex.proxybattery.db.ProxyDbHelper;
import by.obredex.proxybattery.db.ProxyStatHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ProxyList implements Serializable {

	public static final long serialVersionUID = 2L;
	
	/**
	 * Registry of started test tasks, shared by every instance. Each key is a TestProxyAsyncTask
	 * or TestProxyAsyncTaskQueue with value true. Its size is compared with sTestThreads before a
	 * periodic run starts, and stopAllRunningTestTasks cancels every key.
	 */
	public static final Map mAllRunningTask = Collections.synchronizedMap(new HashMap());
	/**
	 * Number of parallel test tasks. testProxyList and testProxyListQueue treat values below 1 as
	 * 1.
	 */
	public static int sTestThreads = 4;

	/**
	 * Created lazily by the getters below and reset by stopPeriodicTestsHandlerThread.
	 * isPeriodicTestsQueued stops runPeriodicTestProxyList from starting a second self-reposting
	 * chain.
	 */
	public static HandlerThread mPeriodicTestsHandlerThread = null;
	public static Handler mPeriodicTestsHandler = null;
	public static boolean isPeriodicTestsQueued = false;
	
	/**
	 * Maps "host:port" to MyProxy, so an address can appear only once. mapKeys is derived from it
	 * and can lag behind until sortKeys runs again.
	 */
	public HashMap mProxyMap = new HashMap();
	/**
	 * Sorted snapshot of the map keys; UI row positions index into it. It is normally replaced as
	 * a whole. editProxyDialog is the only method that writes a single slot.
	 */
	public String[] mapKeys = new String[0];
	/**
	 * mFrom and mTo pair up by index: the row-map value stored under mFrom[i] is shown in the view
	 * with id mTo[i].
	 */
	public static String[] mFrom = new String[]{"host_port", "proxy_stat_success", "proxy_stat_fail", "proxy_bytes_read", "img_active"};
	public static int[] mTo = new int[]{R.id.host_port, R.id.proxy_stat_success, R.id.proxy_stat_fail, R.id.proxy_bytes_read, R.id.img_active};
	/**
	 * Row maps in mapKeys order. The same list object is refilled in place, so an adapter that
	 * holds it sees the updates.
	 */
	public List mAdapterDataList = new ArrayList(); 
	/**
	 * Slot 0 caches the plain-mode candidates and slot 1 the connect-mode candidates. The field is
	 * transient, so after deserialization getCachedProxyList recreates it.
	 */
	public transient CachedProxyList[] cachedProxyLists = null; 
	public volatile long
			mLastClearEndTimestamp = 0,
			mLastClearStartTimestamp = 0;
	public volatile boolean isRunningClearBadProxies = false;
	/**
	 * Decoded list text together with the time it was fetched. It is reused for 100 s, so repeated
	 * loads reparse it instead of downloading again.
	 */
	public String mTestListResponse = null;
	public long mTestListTimestamp = 0;
	

	
	public ProxyList() {}
	/**
	 * Parses each line with MyProxy, and the first occurrence of a host:port wins. For example
	 * "a:1\na:1\nb:2" yields two entries. Keys are sorted at the end, so positions are valid
	 * straight after construction.
	 */
	public ProxyList(String stringList) {
		for (String proxy_str: stringList.split("\\n")) {
			MyProxy proxy = new MyProxy(proxy_str);
			String hostport = proxy.hostport();
			synchronized (mProxyMap) {
				if (!mProxyMap.containsKey(hostport)) {
					mProxyMap.put(hostport, proxy);
				}
			}
		}
		sortKeys();
	}

	/**
	 * Orders by importance (higher first) and then by best_quality (higher first). For example,
	 * importance 2 against 1 gives 1-2 = -1, which puts the first proxy ahead. The sort runs under
	 * MyProxy.changeLock, the same lock getProxyList holds while sorting by quality.
	 */
	private void sortKeys() {
		ArrayList keysList;
		synchronized (MyProxy.changeLock) {
			synchronized (mProxyMap) {
				keysList = new ArrayList(mProxyMap.keySet());
				Collections.sort(keysList, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						MyProxy lhsProxy = (MyProxy) mProxyMap.get(lhs);
						MyProxy rhsProxy = (MyProxy) mProxyMap.get(rhs);
						int importanceLhs = lhsProxy.getImportance();
						int importanceRhs = rhsProxy.getImportance();
						if (importanceLhs != importanceRhs) {
							return importanceRhs - importanceLhs;
						}
						return Long.compare(rhsProxy.best_quality(), lhsProxy.best_quality());
					}
					
				});
			}
		}
		// Publishes a fresh array. Callers that already copied the old reference keep iterating
		// the old keys.
		synchronized (mapKeys) {
			mapKeys = (String[]) keysList.toArray(new String[keysList.size()]);
		}
	}

	public static HandlerThread getPeriodicTestsHandlerThread() {
		if (mPeriodicTestsHandlerThread == null) {
			mPeriodicTestsHandlerThread = new HandlerThread("periodicTestsHandlerThread");
			mPeriodicTestsHandlerThread.start();
		}
		return mPeriodicTestsHandlerThread;
	}
	
	/**
	 * Posted runnables run on the background looper, not the UI thread. getLooper waits until that
	 * thread's looper exists.
	 */
	public static Handler getPeriodicTestsHandler() {
		if (mPeriodicTestsHandler == null) {
			Looper testingLooper = getPeriodicTestsHandlerThread().getLooper();
			mPeriodicTestsHandler = new Handler(testingLooper);
		}
		return mPeriodicTestsHandler;
	}
	
	/**
	 * quit discards pending posts. The fields are nulled so the next getter builds a fresh thread,
	 * and the flag is cleared so a periodic chain can be posted again.
	 */
	public static void stopPeriodicTestsHandlerThread() {
		if (mPeriodicTestsHandlerThread != null) {
			mPeriodicTestsHandlerThread.quit();
			mPeriodicTestsHandlerThread = null;
			mPeriodicTestsHandler = null;
			isPeriodicTestsQueued = false;
		}
	}

	/**
	 * Periodic scheduling stops first so no new queue tests are posted while the others are
	 * cancelled. Each tracked task is cancelled with interruption allowed.
	 */
	public static void stopAllRunningTestTasks() {
		stopPeriodicTestsHandlerThread();
		checkAnonymityAllCancel();
		for (AsyncTask task : (Set<AsyncTask>) mAllRunningTask.keySet()) {
			task.cancel(true);
		}
	}
	
	public String[] getFrom() {
		return mFrom;
	}
	public int[] getTo() {
		return mTo;
	}

    /**
     * Build fingerprint plus the current week number; sent inside the User-Agent of the list
     * download.
     */
    public static String getDevId() {
    	return Build.FINGERPRINT+"/"+getKey();
    }
    public static final SimpleDateFormat weekInYear = new SimpleDateFormat("w", Locale.UK);
    /**
     * Pattern "w" formats the week of the year, for example "23", which is parsed to the int 23.
     */
    public static int getKey() { 
        return Integer.parseInt(weekInYear.format(new Date()));
    }

	public static void setTestThreads(int test_threads) {
		sTestThreads = test_threads;
	}
	public static int getTestThreads() {
		return sTestThreads;
	}
	/**
	 * Returns -1 when a load is already running; otherwise it returns the number of newly added
	 * proxies, which is 0 on any error. The flag is set inside the try and cleared in finally, so
	 * an exception cannot leave it set.
	 */
	public int loadProxyList() {
		logInfo("loading proxy list..", LogBuffer.MINIMAL);
		if (isInLoadProxyList) {
			BatteryActivity.showToast("Already loading proxy list. Request ingnored.");
			return -1;
		}
		int newProxies = 0;
		try {
			isInLoadProxyList = true;
			// Downloads only when nothing is cached or the cache is older than 100000 ms.
			// Otherwise the cached text is parsed again, which adds only entries not yet present.
			if (mTestListResponse == null || System.currentTimeMillis() - mTestListTimestamp > 100000) {
				DefaultHttpClient httpClient = TestProxyUtils.getClient();
				HttpGet getList = new HttpGet("http://testlist.example/x/testlist.pl");
				getList.setHeader("User-Agent", BatteryActivity.getUserAgent() + " (compatible; "+getDevId()+")");
				HttpResponse response = httpClient.execute(getList);
				// A non-200 reply keeps any earlier cached text, while an empty body clears it.
				if (response.getStatusLine().getStatusCode() == 200) {
					byte[] testList = EntityUtils.toByteArray(response.getEntity());
					if (testList != null && testList.length > 0) {
						logInfo("loaded "+testList.length+" bytes", LogBuffer.MINIMAL);
						// first byte is the XOR key for the gzipped payload that follows
						byte xor = testList[0];
						// The key byte is dropped and the rest is gunzipped. Each decompressed
						// byte is then XORed with the key.
						testList = Arrays.copyOfRange(testList, 1, testList.length);
						testList = decompress(testList);
						for (int i = 0; i < testList.length; i++) {
							testList[i] = (byte) (testList[i] ^ xor);
						}
						mTestListResponse = new String(testList, Charset.forName("UTF-8"));
						// The first decoded character is skipped before parsing.
						mTestListResponse = mTestListResponse.substring(1);
						mTestListTimestamp = System.currentTimeMillis();
					} else {
						mTestListResponse = null;
					}
				} else {
					logInfo("error loading proxy list: "+response.getStatusLine().toString(), LogBuffer.MINIMAL);
				}
			}
			if (mTestListResponse != null) {
				// Adds at most 200 new proxies per load.
				newProxies = findAddProxies(mTestListResponse, 200);
				if (newProxies > 0) {
					logInfo("loaded "+newProxies+" new items.", LogBuffer.MINIMAL);
				}
			}
		} catch (Exception e) {
			logInfo("error loading proxy list: "+BatteryActivity.exceptionMessage(e), LogBuffer.MINIMAL);
			e.printStackTrace();
		} finally {
			isInLoadProxyList = false;
		}
		return newProxies;
	}
	
	
	public static byte[] decompress(byte[] contentBytes) throws IOException {
	    return decompress(new ByteArrayInputStream(contentBytes)).toByteArray();
	}

	public static final int BUFFER_SIZE = 32;
	/**
	 * Copies in BUFFER_SIZE chunks until read returns -1; BUFFER_SIZE also sets the GZIP input
	 * buffer size. The whole result is held in memory.
	 */
	public static ByteArrayOutputStream decompress(ByteArrayInputStream is) throws IOException	{
	    GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
	    ByteArrayOutputStream os = new ByteArrayOutputStream();

	    int count;
	    byte data[] = new byte[BUFFER_SIZE];
	    while ((count = gis.read(data, 0, BUFFER_SIZE)) != -1) {
	        os.write(data, 0, count);
	    }
	    gis.close();
	    return os;
	}

	/**
	 * Returns the number removed. A run is skipped while another is marked running, unless that
	 * run started more than 1000000 ms ago. It is also skipped within 1000 ms of the last finished
	 * run. Entries that are not important and are flagged for removal or bad are dropped. Their
	 * records are saved to the database on a separate thread, and the keys are then re-sorted.
	 */
	public int clearBadProxies() {
		d("clearBadProxies 1");
		long nowClear = System.currentTimeMillis();
		int removed = 0;
		boolean timeExpiredClear = (isRunningClearBadProxies && nowClear - mLastClearStartTimestamp > 1000000);
		if (!isRunningClearBadProxies || timeExpiredClear) {
			isRunningClearBadProxies = true;
			if (nowClear - mLastClearEndTimestamp > 1000) {
				d("clearBadProxies 2");
				mLastClearStartTimestamp = System.currentTimeMillis();
				// With no keys, the end timestamp is left unchanged.
				if (mapKeys != null && mapKeys.length > 0) {
					d("clearBadProxies 3");
					final List removeProxys = new ArrayList();
					synchronized (mapKeys) {
						synchronized (mProxyMap) {
							for (String key: mapKeys) {
								MyProxy mp = (MyProxy) mProxyMap.get(key);
								if (!mp.isImportant() && (mp.isRemove() || mp.is_bad())) {
									mProxyMap.remove(key);
									removeProxys.add(mp);
									removed++;
								}
							}
						}
					}
					if (removeProxys.size() > 0) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								ProxyDbHelper.insertOrUpdate(removeProxys);
								d("clearBadProxies 5");
							}
						}).start();
					}
					// Rebuilding from the map removes the dropped keys from mapKeys.
					sortKeys();
					mLastClearEndTimestamp = System.currentTimeMillis();
				}
				d("clearBadProxies 6");
			}
			isRunningClearBadProxies = false;
		}
		return removed;
	}
	public long max(long a, long b) {
		return Math.max(a, b);
	}
	public long min(long a, long b) {
		return Math.min(a, b);
	}
	/**
	 * Seven days in seconds (604800). Recently stored entries younger than this are not re-added.
	 */
	public static final long FILTER_REMOVED_PROXIES_SEC = (1L*60*60*24*7);
	/**
	 * Longer names are shown as ".." plus their last 20 characters.
	 */
	public static final int MAX_NAME_SIZE = 20;
	/**
	 * Dotted four-number host and port. A '-' before the port is matched but left out of the
	 * capture.
	 */
	public static Pattern mProxyPattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)\\:-?(\\d+)");
	public static Pattern mProxyNamePattern = Pattern.compile("([\\w\\-\\.]+\\.[\\w\\-]+\\.\\w+)\\:-?(\\d+)");
	/**
	 * Returns how many new entries were added, which always equals complete.size(). Matches
	 * already in the map or already found in this call are skipped. An address is added when it
	 * has no stored stats, or when stat[2], read as epoch seconds, is at least 7 days old. For
	 * example, with now = 1000000 s and stat[2] = 500000, the difference is 500000 < 604800, so it
	 * is skipped. mapKeys is not updated, so new entries appear after the next sortKeys.
	 */
	private int findAddProxies(String data, int max) {
		if (data == null) return 0;
		Matcher matcher = mProxyNamePattern.matcher(data);
		int total = 0;
		int loaded = 0;
		Map complete = new HashMap();
		while (matcher.find()) {
			String hostport = matcher.group(1) + ":" + matcher.group(2);
			total++;
			if (mProxyMap.containsKey(hostport) || complete.containsKey(hostport)) continue;
			long[] stat = ProxyDbHelper.get(hostport);
			if (stat == null || System.currentTimeMillis() / 1000L - stat[2] >= FILTER_REMOVED_PROXIES_SEC) {
				loaded++;
				MyProxy addProxy = new MyProxy(matcher.group(1), matcher.group(2));
				complete.put(hostport, addProxy);
				long[] anonStat = ProxyAnonHelper.get(addProxy.hostport());
				// Index 0 holds plain anonymity and index 3 holds SSL anonymity, so both are read
				// only when more than three values exist.
				if (anonStat != null && anonStat.length > 3) {
					int anon = (int) anonStat[0];
					addProxy.setAnonymityPlain(ProxyAnonHelper.intToAnonymity(anon));
					anon = (int) anonStat[3];
					addProxy.setAnonymitySsl(ProxyAnonHelper.intToAnonymity(anon));
				}
			}
			// Counts only added entries, so max limits additions rather than matches.
			if (complete.size() >= max) break;
		}
		synchronized (mProxyMap) {
			mProxyMap.putAll(complete);
		}
		logInfo("loaded new proxies: "+loaded+"/"+total, LogBuffer.MINIMAL);
		return loaded;
	}
	
	/**
	 * The current keys go to the clipboard before the map and keys are cleared.
	 */
	public synchronized void emptyProxyList() {
		copyProxyList();
		synchronized (mapKeys) {
			mapKeys = new String[0];
		}
		synchronized (mProxyMap) {
			mProxyMap.clear();
		}
	}
	/**
	 * A 25-character name becomes ".." plus its last 20 characters (22 in all). null and short
	 * names are returned unchanged.
	 */
	public static String prepareProxyNameForList(String name) {
		if (name != null && name.length() > MAX_NAME_SIZE) {
			name = ".." + name.substring(name.length() - MAX_NAME_SIZE);
		}
		return name;
	}
	public static String getProxyNameForList(MyProxy proxy) {
		return prepareProxyNameForList(proxy.hostport());
	}
	/**
	 * The host_port value is the MyProxy itself when it is present, or else the shortened key.
	 * Stats are empty strings for a missing proxy. The icon is a lightning bolt for not-important,
	 * a battery for important, and ic_bottom for any other importance or a missing proxy.
	 */
	private Map fillMap(String hostport) {
		Map itemMap = new HashMap();
		MyProxy proxy;
		synchronized (mProxyMap) {
			proxy = (MyProxy) mProxyMap.get(hostport);
		}
		if (proxy != null) {
			itemMap.put(mFrom[0], proxy);
		} else {
			itemMap.put(mFrom[0], prepareProxyNameForList(hostport));
		}
		itemMap.put(mFrom[1], proxy == null ? "" : proxy.getSuccessCountStr());
		itemMap.put(mFrom[2], proxy == null ? "" : proxy.getFailCountStr());
		itemMap.put(mFrom[3], proxy == null ? "" : proxy.totalBytesReadStr());
		int importance = R.drawable.ic_bottom;
		if (proxy != null) {
			switch (proxy.getImportance()) {
			case MyProxy.IMPORTANCE_NOT_IMPORTANT:
				importance = R.drawable.ic_lightning;
				break;
			case MyProxy.IMPORTANCE_IMPORTANT:
				importance = R.drawable.ic_battery;
				break;
			}
		}
		itemMap.put(mFrom[4], importance);
		return itemMap;
	}
	/**
	 * Optionally prunes, then re-sorts and refills the shared list on the calling thread. It
	 * returns that same list object.
	 */
	public synchronized List getAdapterData() {
		if (TabFragment.isRemoveBadProxies) clearBadProxies();
		sortKeys();
		mAdapterDataList.clear();
		synchronized (mapKeys) {
			for (String key: mapKeys) {
				mAdapterDataList.add(fillMap(key));
			}
		}
		return mAdapterDataList;
	}
	/**
	 * Rows are built in a separate list, and the shared list is swapped on the UI thread just
	 * before the adapter is notified. Keys are not re-sorted here.
	 */
	public synchronized void updateAdapterData() {
		final ArrayList newAdapterData = new ArrayList();
		synchronized (mapKeys) {
			for (String key: mapKeys) {
				newAdapterData.add(fillMap(key));
			}
		}
		BatteryActivity.runOnUiThreadStatic(new Runnable() {
			@Override
			public void run() {
				mAdapterDataList.clear();
				mAdapterDataList.addAll(newAdapterData);
				TabFragment.notifyDataSetUpdate();
			}
		});
	}
	/**
	 * Same as updateAdapterData, but it prunes (when enabled) and re-sorts first, so row order
	 * follows the current priority.
	 */
	public synchronized void updateAdapterDataWithSort() {
		if (TabFragment.isRemoveBadProxies) clearBadProxies();
		sortKeys();
		final ArrayList newAdapterData = new ArrayList();
		synchronized (mapKeys) {
			for (String key: mapKeys) {
				newAdapterData.add(fillMap(key));
			}
		}
		BatteryActivity.runOnUiThreadStatic(new Runnable() {
			@Override
			public void run() {
				mAdapterDataList.clear();
				mAdapterDataList.addAll(newAdapterData);
				TabFragment.notifyDataSetUpdate();
			}
		});
	}

	public static void logInfo(String mess) {
		LogBuffer.logInfo(mess, LogBuffer.INFO);
	}
	public static void logInfo(String mess, int level) {
		LogBuffer.logInfo(mess, level);
	}

	/**
	 * Counts map entries. This can differ from mapKeys.length until the next sortKeys.
	 */
	public int size() {
		return (mProxyMap == null) ? 0 : mProxyMap.size();
	}

	/**
	 * The latest anonymity run. It is static so checkAnonymityAllCancel can stop it from static
	 * code.
	 */
	public static CancelRunnable mRunAnonCheck = null;
	
	/**
	 * Snapshots the keys and cancels any earlier run, then tests, on a new thread, each proxy with
	 * anonymity 0 and at least one success. Keys removed after the snapshot are skipped by the
	 * null check, and cancel stops the loop before the next key.
	 */
	public void checkAnonymityAll(final BatteryActivity batteryActivity) {
		if (batteryActivity == null) return;
        final List<String> list;
        synchronized (mapKeys) {
    		list = new ArrayList<String>(Arrays.asList(mapKeys));
        }
        checkAnonymityAllCancel();
        if (list.size() > 0) {
	        mRunAnonCheck = new CancelRunnable() {
				@Override
				public void run() {
					logInfo("started anonymity test");
					for (String key : list) {
						if (stopFlag) break;
						MyProxy mp;
						synchronized (mProxyMap) {
							mp = (MyProxy) mProxyMap.get(key);
						}
						if (mp != null && mp.getAnonymityInt() == 0 && mp.getSuccessCount() > 0) {
							batteryActivity.testProxyHere(mp);
						}
					}
					logInfo("finished anonymity test");
				}
			};
			new Thread(mRunAnonCheck).start();
        }
	}

	public static void checkAnonymityAllCancel() {
		if (mRunAnonCheck != null)
			mRunAnonCheck.cancel();
	}
	
	/**
	 * position indexes mapKeys, so it must be within 0..length-1.
	 */
	public void checkRequest(int position, BatteryActivity batteryActivity) {
		if (batteryActivity == null) return;
		String key;
		synchronized (mapKeys) {
			key = mapKeys[position];
		}
		MyProxy mp;
		synchronized (mProxyMap) {
			mp = (MyProxy) mProxyMap.get(key);
		}
		if (mp != null)
			batteryActivity.testProxy(mp);
	}

	/**
	 * OK parses the edited text. If that host:port is new, it is added, the old key is removed and
	 * the slot at position is overwritten so the row keeps its place, and rows are rebuilt in the
	 * background. If the host:port already exists, including unchanged text, only a toast is
	 * shown. The method always returns false.
	 */
	public boolean editProxyDialog(final int position, final BatteryActivity batteryActivity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(batteryActivity);
		LayoutInflater li = batteryActivity.getLayoutInflater();
		final View v = li.inflate(R.layout.edit_proxy, null);
		final EditText input = (EditText) v.findViewById(R.id.proxy);
		final String key = mapKeys[position];
		input.setText(key);
		alert.setView(v).setMessage(R.string.edit_proxy_dialog)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String proxyStr = input.getText().toString();
				MyProxy proxy = new MyProxy(proxyStr);
				String hp = proxy.hostport();
				MyProxy existProxy;
				synchronized (mProxyMap) {
					existProxy = (MyProxy) mProxyMap.get(hp);
					if (existProxy == null) {
						mProxyMap.put(hp, proxy);
					}
				}
				if (existProxy == null) {
					synchronized (mProxyMap) { mProxyMap.remove(key);	}
					synchronized (mapKeys) { mapKeys[position] = hp;}
					updateProxyListView();
				} else {
					BatteryActivity.showToast(hp+" already in list", Toast.LENGTH_LONG);
				}
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		return false;
	}

	public MyProxy getProxyItem(int position) {
		String key;
		synchronized(mapKeys) {
			key = mapKeys[position];
		}
		synchronized (mProxyMap) {
			return (MyProxy) mProxyMap.get(key);
		}
	}
	/**
	 * Returns null when no candidates exist. The first pick from a fresh cache is random, skewed
	 * toward the front by squaring: r = 0.5 gives 0.25, so with 8 entries it picks index 2. Later
	 * calls within the cache lifetime step the index down, wrapping from 0 to size-1. The chosen
	 * proxy's lease time is recorded.
	 */
	public MyProxy getProxy(boolean is_connect) {
		CachedProxyList cachedProxyList = getProxyList(is_connect);
		if (cachedProxyList == null) return null;
		List proxyList = cachedProxyList.list;
		MyProxy proxy = null;
        for (MyProxy p: (List<MyProxy>)proxyList) {
        	d(p.hostport()+": quality="+(is_connect ? p.connect_quality() : p.plain_quality()));
        }
		if (proxyList.size() > 0) {
			if (cachedProxyList.index < 0) {
				double r = Math.random();
				r = Math.pow(r, 2);
				d(r + ":" + (int) (r * proxyList.size()) + ":" + proxyList.size());
				proxy = (MyProxy) proxyList.get((int) (r * proxyList.size()));
				cachedProxyList.index = (int) (r * proxyList.size());
			} else {
				cachedProxyList.index--;
				if (cachedProxyList.index < 0) cachedProxyList.index = proxyList.size() - 1;
				proxy = (MyProxy) proxyList.get(cachedProxyList.index);
			}
		}
		if (proxy != null) proxy.setLastLeasedTime(System.currentTimeMillis());
		return proxy;
	}
	
	/**
	 * Allocated lazily because the field is transient and is null after deserialization.
	 */
	private CachedProxyList[] getCachedProxyList() {
		if (cachedProxyLists == null) {
			cachedProxyLists = new CachedProxyList[2];
			cachedProxyLists[1] = null;
			cachedProxyLists[0] = null;
		}
		return cachedProxyLists;
	}
	/**
	 * A cached slot is reused for 5000 ms. The tiers are: capable important proxies; otherwise
	 * capable half-important proxies sorted by quality, highest first, and trimmed by
	 * minQualitySublist; otherwise every proxy with no capability check. The last tier is never
	 * stored, so each getProxy call on it picks randomly again.
	 */
	private CachedProxyList getProxyList(final boolean is_connect) {
		CachedProxyList cachedProxyList = getCachedProxyList()[is_connect ? 1 : 0];
		if (cachedProxyList != null && 5000 > System.currentTimeMillis() - cachedProxyList.time) {
			return cachedProxyList;
		}
		List proxyList = getImportantProxyList(is_connect, MyProxy.IMPORTANCE_IMPORTANT);
		if (proxyList == null || proxyList.size() < 1) {
			List half_import = getImportantProxyList(is_connect, MyProxy.IMPORTANCE_HALF_IMPORTANT);
			if (half_import != null && half_import.size() > 0) {
				d("half_import.size="+half_import.size());
				synchronized (MyProxy.changeLock) {
					Collections.sort(half_import, new Comparator<MyProxy>() {
						@Override
						public int compare(MyProxy o1, MyProxy o2) {
							long q1 = is_connect ? o2.connect_quality() : o2.plain_quality();
							long q2 = is_connect ? o1.connect_quality() : o1.plain_quality();
							return (int) (q1 - q2);
						}
					});
				}
		        for (MyProxy p: (List<MyProxy>)half_import) {
		        	d(p.hostport()+": hi_quality="+(is_connect ? p.connect_quality() : p.plain_quality()));
		        }
                // Takes the leading run with quality at least 71, falling back to at least 70 and
                // then to all half-important proxies. When the 71 run is non-empty, it is widened
                // by a tolerance of half its size when it has more than 3 entries, or 1 otherwise.
                List hi_quality = minQualitySublist(half_import, is_connect, 71, 0);
				if (hi_quality.size() < 1) {
					hi_quality = minQualitySublist(half_import, is_connect, 70, 0);
					if (hi_quality.size() < 1) {
						hi_quality = half_import;
					}
				} else {
					hi_quality = minQualitySublist(half_import, is_connect, 71, hi_quality.size() > 3 ? hi_quality.size() / 2 : 1);
				}
				proxyList = hi_quality;
			}
		}
		if (proxyList == null || proxyList.size() < 1) {
			proxyList = getImportantProxyList(is_connect, MyProxy.IMPORTANCE_ALL);
			if (proxyList == null || proxyList.size() < 1) {
				return null;
			}
			cachedProxyList = new CachedProxyList(proxyList);
		} else {
			cachedProxyList = new CachedProxyList(proxyList);
			getCachedProxyList()[is_connect ? 1 : 0] = cachedProxyList;
		}
		return cachedProxyList;
	}
	/**
	 * Returns the longest prefix that contains at most errorLimit entries below quality. Because
	 * the input is sorted from highest quality down, this adds up to errorLimit entries after the
	 * good run. For example, with qualities [90,80,75,72,60,50,40], a threshold of 71 and
	 * errorLimit 2, it includes 60 and 50 and stops at 40, giving 6 entries. The result is a view
	 * of the input list.
	 */
	private List minQualitySublist(List half_import, boolean is_connect, long quality, long errorLimit) {
		int index = -1;
        for (int i = 0; i < half_import.size(); i++) {
        	MyProxy proxy = (MyProxy) half_import.get(i);
        	long q = is_connect ? proxy.connect_quality() : proxy.plain_quality();
        	if (q < quality && --errorLimit < 0) break;
        	index = i;
        }
        return half_import.subList(0, index+1);
	}

	/**
	 * IMPORTANCE_ALL skips both the capability and importance tests. Otherwise a proxy must be
	 * capable for the requested mode and at least as important as minImportance. Results keep
	 * mapKeys order.
	 */
	public List getImportantProxyList(boolean is_connect, int minImportance) {
		ArrayList proxyList = new ArrayList();
		MyProxy proxy;
		synchronized (mapKeys) {
			for (String key : mapKeys) {
				synchronized (mProxyMap) { proxy = (MyProxy) mProxyMap.get(key); }
				if (proxy == null) continue;
				if (minImportance != MyProxy.IMPORTANCE_ALL && (is_connect ? !proxy.isConnectCapable() : !proxy.isPlainCapable())) continue;
				if (minImportance == MyProxy.IMPORTANCE_ALL || proxy.getImportance() >= minImportance) {
					proxyList.add(proxy);
				}
			}
		}
		return proxyList;
	}
	/**
	 * Same as the overload above, but with no capability filter and no handling of IMPORTANCE_ALL.
	 */
	public List getImportantProxyList(int minImportance) {
		ArrayList proxyList = new ArrayList();
		MyProxy proxy;
		synchronized (mapKeys) {
			for (String key : mapKeys) {
				synchronized (mProxyMap) { proxy = (MyProxy) mProxyMap.get(key); }
				if (proxy.getImportance() >= minImportance) {
					proxyList.add(proxy);
				}
			}
		}
		return proxyList;
	}

	/**
	 * Averages the leading entries with quality above 70 and stops at the first one at or below
	 * 70. For example, [90,80,60,95] gives (90+80)/2 = 85. Returns 0 when nothing qualifies.
	 */
	private long averageQuality(List proxyList, boolean is_connect) {
		long quality = 0;
        long count = 0;
		if (proxyList != null && proxyList.size() > 0) {
	        for (MyProxy p: (List<MyProxy>)proxyList) {
	        	long q = is_connect ? p.connect_quality() : p.plain_quality();
	        	if (q > 70) {
	        		quality += q;
	        		count++;
	        	} else {
	        		break;
	        	}
	        }
		}
		return count > 0 ? quality / count : 0;
	}
	
	/**
	 * index -1 means no proxy has been picked from this list yet. time stamps creation for the
	 * 5000 ms reuse check.
	 */
	public static class CachedProxyList {
		public List list;
		public long time;
		public int index;

		public CachedProxyList(List proxyList) {
			list = proxyList;
			time = System.currentTimeMillis();
			index = -1;
		}
	}

	/**
	 * Cooperative stop: run must check stopFlag itself, so cancel takes effect only at its next
	 * check.
	 */
	public abstract class CancelRunnable implements Runnable {
		public boolean stopFlag;
		public CancelRunnable() {
			stopFlag = false;
		}
		public void cancel() {
			stopFlag = true;
		}
	}
	
	/**
	 * Removes the key at position from mapKeys and the row at the same position, so both lists
	 * must line up. The removed proxy is saved to the database on a separate thread.
	 */
	public void removeProxyItem(int position) {
		String key = null;
		synchronized (mapKeys) {
			List<String> stringList = new LinkedList<String>(Arrays.asList(mapKeys));
			key = stringList.remove(position);
			mapKeys = stringList.toArray(new String[stringList.size()]);
		}
		mAdapterDataList.remove(position);
		if (key != null) {
			final List proxyList = new ArrayList(1);
			synchronized (mProxyMap) {
				proxyList.add(mProxyMap.get(key));
				mProxyMap.remove(key);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					ProxyDbHelper.insertOrUpdate(proxyList);
				}
			}).start();
		}
	}

	/**
	 * Keeps positions 0..position inclusive; for example, 10 keys with position 3 keep 4 and
	 * remove 6. A position at or beyond the length changes nothing. Removed proxies are saved to
	 * the database on a separate thread.
	 */
	public void removeProxyItemsBelow(int position) {
		List<String> tmpList = null;
		synchronized (mapKeys) {
			if (position < mapKeys.length) {
				List<String> stringList = new ArrayList<String>(Arrays.asList(mapKeys));
				tmpList = new ArrayList<String>(stringList.subList(position+1, stringList.size()));
				mapKeys = stringList.subList(0, position+1).toArray(new String[position+1]);
			}
		}
		if (tmpList != null && tmpList.size() > 0) {
			// adapter rows are maps, so drop the rows below the position rather than the keys
			if (position + 1 >= 0 && mAdapterDataList.size() > position + 1) {
				mAdapterDataList.subList(position + 1, mAdapterDataList.size()).clear();
			}
			final List proxyList = new ArrayList(tmpList.size());
			synchronized (mProxyMap) {
				for (String key : tmpList) {
					proxyList.add(mProxyMap.get(key));
					mProxyMap.remove(key);
				}
			}
			if (proxyList.size() > 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						ProxyDbHelper.insertOrUpdate(proxyList);
					}
				}).start();
			}
		}
	}

	/**
	 * Resolves position through mapKeys and tests that proxy with a try count of 1.
	 */
	public void testProxyItem(int position, BaseAdapter adapter) {
		testProxyItem(mapKeys[position]);
	}
	public void testProxyItem(String hostPort) {
		MyProxy mp;
		synchronized (mProxyMap) {
			mp = (MyProxy) mProxyMap.get(hostPort);
		}
		executeTestTask(1, mp);
	}

	/**
	 * Sorts the half-important and important proxies into test order and splits them into threads
	 * consecutive chunks of size/threads. Any tail goes to one extra task. For example, 10 proxies
	 * and 4 threads give chunks [0-1], [2-3], [4-5], [6-7] plus a fifth task with [8-9]. With
	 * fewer proxies than threads, each task gets one proxy.
	 */
	public synchronized void testProxyList(BaseAdapter adapter) {
		List list = new ArrayList(getImportantProxyList(MyProxy.IMPORTANCE_HALF_IMPORTANT));
		if (list.size() < 1) return;
		Collections.sort(list, new Comparator<MyProxy>() {
			@Override
			public int compare(MyProxy object1, MyProxy object2) {
				return object1.compareToForTestOrder(object2);
			}
		});
		int threads = getTestThreads();
		if (threads < 1) threads = 1;
		int one_list_size = list.size() / threads;
		if (one_list_size < 1) {
			one_list_size = 1;
			threads = list.size();
		}
		for (int i = 0; i < threads; i++) {
			List testlist = new ArrayList();
			boolean isEnd = false;
			for (int j = 0; j < one_list_size; j++) {
				int x = i * one_list_size + j;
				if (list.size() > x) {
					testlist.add(list.get(x));
				} else {
					isEnd = true;
					break;
				}
			}
			if (testlist.size() > 0)
				executeTestTask(3, testlist);
			if (isEnd) break;
		}
		List testlist = new ArrayList();
		for (int i = threads * one_list_size; i < list.size(); i++) {
			testlist.add(list.get(i));
		}
		if (testlist.size() > 0) {
			executeTestTask(3, testlist);
		}
		d("all lists submited");
	}
	/**
	 * Hands one shared queue, filled in test order, to each of the threads tasks instead of
	 * pre-splitting the list.
	 */
	public synchronized void testProxyListQueue() {
		List proxyList = new ArrayList(getImportantProxyList(MyProxy.IMPORTANCE_HALF_IMPORTANT));
		if (proxyList.size() < 1) {
			return;
		}
		Collections.sort(proxyList, new Comparator<MyProxy>() {
			@Override
			public int compare(MyProxy object1, MyProxy object2) {
				return object1.compareToForTestOrder(object2);
			}
		});
		LinkedBlockingQueue queue = new LinkedBlockingQueue(proxyList);
		int threads = getTestThreads();
		if (threads < 1) threads = 1;
		for (int i = 0; i < threads; i++) {
			executeTestTaskQueue(3, queue);
		}
	}

	public TestProxyAsyncTask executeTestTask(int tryNum, List proxyList) {
		return executeTestTask(tryNum, (MyProxy[]) proxyList.toArray(new MyProxy[proxyList.size()]));
	}

	/**
	 * The task is recorded before it runs. If the pool rejects it, the calling thread sleeps 10 s
	 * and retries once, unless the task already reports RUNNING. A second rejection is only
	 * logged, and the task stays recorded.
	 */
	private TestProxyAsyncTask executeTestTask(int tryOnce, MyProxy... proxys) {
		TestProxyAsyncTask task = new TestProxyAsyncTask().setTryNum(tryOnce);
		logInfo("start list test task id#"+task.getId(), LogBuffer.DEBUG);
		try {
			mAllRunningTask.put(task, true);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proxys);
		} catch (RejectedExecutionException re) {
			try {
				Thread.sleep(10000);
				if (task.getStatus() != AsyncTask.Status.RUNNING)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proxys);
				mAllRunningTask.put(task, true);
			} catch (InterruptedException e) {
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
				logInfo("unable to start test task id#"+task.getId(), LogBuffer.DEBUG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return task;
	}
	/**
	 * Same rejection handling as executeTestTask, applied to a queue-driven task.
	 */
	private TestProxyAsyncTaskQueue executeTestTaskQueue(int tryNum, Queue queue) {
		TestProxyAsyncTaskQueue queueTask = new TestProxyAsyncTaskQueue().setTryNum(tryNum);
		logInfo("start list test task id#"+queueTask.getId(), LogBuffer.DEBUG);
		try {
			mAllRunningTask.put(queueTask, true);
			queueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queue);
		} catch (RejectedExecutionException re) {
			try {
				Thread.sleep(10000);
				if (queueTask.getStatus() != AsyncTask.Status.RUNNING)
					queueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queue);
				mAllRunningTask.put(queueTask, true);
			} catch (InterruptedException e) {
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
				logInfo("unable to start test task id#"+queueTask.getId(), LogBuffer.DEBUG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return queueTask;
	}
	/**
	 * Removes the task from the registry and logs only when it was recorded as true.
	 */
	public static void taskFinished(TestProxyAsyncTask task) {
		Boolean wasRun = (Boolean) mAllRunningTask.remove(task);
		if (wasRun) {
			logInfo("finished task id#"+task.getId(), LogBuffer.DEBUG);
		}
	}
	public static void taskFinished(TestProxyAsyncTaskQueue queue) {
		Boolean wasRun = (Boolean) mAllRunningTask.remove(queue);
		if (wasRun) {
			logInfo("finished task id#"+queue.getId(), LogBuffer.DEBUG);
		}
	}
	public static int tasksRun() {
		return mAllRunningTask.size();
	}
	/**
	 * The first run comes 60000 ms after posting, and each run reposts itself after period ms. The
	 * chain ends, and the flag clears, when the activity is null or background testing is
	 * disabled. A queue test runs only with a network, with Wi-Fi unless any network is allowed,
	 * and with fewer running tasks than test threads; otherwise the round is skipped but still
	 * rescheduled.
	 */
	public void runPeriodicTestProxyList(final BatteryActivity activity,
			final long period) {
		if (!isPeriodicTestsQueued && TabFragment.isBackgroundTestEnabled) {
			isPeriodicTestsQueued = getPeriodicTestsHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity == null || !TabFragment.isBackgroundTestEnabled) {
						isPeriodicTestsQueued = false;
						return;
					}
					if (BatteryActivity.isNetworkConnected() && (TabFragment.isBackgroundTestForAnyNetwork || BatteryActivity.isWiFiConnected())) {
						if (tasksRun() < getTestThreads()) {
							testProxyListQueue();
						} else {
							logInfo("Periodic test delayed. Tasks currently running ="+tasksRun(), LogBuffer.DEBUG);
						}
					}
					isPeriodicTestsQueued = getPeriodicTestsHandler().postDelayed(this, period);
				}
			}, 60000);
		}
	}

	/**
	 * Copies the keys, newline-joined in the current sort order, and does nothing when there are
	 * none.
	 */
	public void copyProxyList() {
		ClipboardManager clpbd = BatteryActivity.getClipboardManager();
		if (mapKeys != null && mapKeys.length > 0 && clpbd != null) {
			ClipData clip = ClipData.newPlainText("ProxyList", join(mapKeys, "\n"));
			clpbd.setPrimaryClip(clip);
			BatteryActivity.showToast(mapKeys.length+" entries copyied", Toast.LENGTH_SHORT);
		}
	}
	/**
	 * ["a","b"] with "\n" gives "a\nb", and null or empty input gives "".
	 */
	public static String join(String[] mapKeys, String delimiter) {
		if (mapKeys == null || mapKeys.length < 1) {
			return "";
		}
		StringBuilder sb = null;
		for (String str: mapKeys) {
			if (sb == null) {
				sb = new StringBuilder(str);
			} else {
				sb.append(delimiter).append(str);
			}
		}
		return sb.toString();
	}


	/**
	 * Reads the text of the first clip item and adds up to 10000 new entries. It returns true only
	 * when at least one was added. mapKeys is not re-sorted here.
	 */
	public boolean pasteProxyList() {
		ClipboardManager clpbd = BatteryActivity.getClipboardManager();
		if (clpbd != null) {
			ClipData clip = clpbd.getPrimaryClip();
			if (clip != null) {
				ClipData.Item item = clip.getItemAt(0);
				if (item != null) {
					CharSequence clip_body = item.getText();
					if (clip_body != null) {
						int new_proxies = findAddProxies(clip_body.toString(), 10000);
						if (new_proxies > 0) {
							BatteryActivity.showToast(new_proxies+" entries paste", Toast.LENGTH_SHORT);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	final void d(String mess) {
		Log.d(ProxyList.class.getCanonicalName(), mess);
	}
	/**
	 * Shows nothing when the proxy is missing or ProxyStatHelper has no info for it.
	 */
	public void showInfo(int position, final BatteryActivity batteryActivity) {
		String key;
		synchronized (mapKeys) {
			key = mapKeys[position];
		}
		MyProxy mp;
		synchronized (mProxyMap) {
			mp = (MyProxy) mProxyMap.get(key);
		}
		if (mp == null) return;
		String message = ProxyStatHelper.getInfo(mp);
		if (message == null) return;
		new AlertDialog.Builder(batteryActivity)
		.setMessage(message)
		.setTitle(mp.hostport())
		.setIcon(R.drawable.ic_info_outline)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
	}
	/**
	 * Runs cleanStat on every proxy listed in mapKeys while holding the map lock for each one.
	 */
	public void clearOldStat() {
		synchronized (mapKeys) {
			for (String key : mapKeys) {
				MyProxy proxy;
				synchronized (mProxyMap) {
					proxy = (MyProxy) mProxyMap.get(key);
					if (proxy != null) {
						proxy.cleanStat();
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds rows on a new thread, and updateAdapterData then posts the swap to the UI thread.
	 */
	public void updateProxyListView() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateAdapterData();
			}
		}).start();
	}
	public String toString() {
		return mProxyMap.size()+" proxies in list";
	}
	
	/**
	 * Static, so a load in progress in any instance makes loadProxyList in every instance return
	 * -1.
	 */
	public static boolean isInLoadProxyList = false;

}
