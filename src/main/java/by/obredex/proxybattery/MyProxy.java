package by.obredex.proxybattery;

import by.obredex.proxybattery.db.ProxyStatHelper;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Natural ordering is ascending by best_quality, so sorting puts the weakest proxy first.
 */
public class MyProxy implements Serializable, Comparable {
	public static final long serialVersionUID = 6L;

	/**
	 * In addAnonymityPlain/addAnonymitySsl, NOT_ANONYMOUS always overwrites, IS_ANONYMOUS only
	 * replaces UNDEFINED, and UNDEFINED is ignored, so one negative result sticks until a direct
	 * set call.
	 */
	public enum Anonymity {
		IS_ANONYMOUS,
		ANONYMITY_UNDEFINED,
		NOT_ANONYMOUS,
	}

	/**
	 * nextImportance cycles through these three values; IMPORTANCE_ALL lies outside that cycle.
	 */
	public static final int IMPORTANCE_NOT_IMPORTANT = 0;
	public static final int IMPORTANCE_HALF_IMPORTANT = 1;
	public static final int IMPORTANCE_IMPORTANT = 2;
	public static final int IMPORTANCE_ALL = -1;

	/**
	 * Threshold for is_bad_quality_*: a channel scoring below 50 counts as bad.
	 */
	public static final long BAD_QUALITY = 50;

	public static final long G1 = 1024 * 1024 * 1024;
	public static final long M1 = 1024 * 1024;
	public static final long K1 = 1024;

	/**
	 * Equals what qualityFloat returns with no results at all, since 70 * 0.5 / 0.5 = 70.
	 */
	public static final float NOT_TESTED_QUALITY_FLOAT = 70.0f;
	public static final long NOT_TESTED_QUALITY = 70;

	/**
	 * Byte bonus in the quality methods applies only once more than 1 KB has been read on that
	 * channel.
	 */
	public static final long MIN_BYTES_READ_TO_DEAL = K1;

	/**
	 * Request times of 20000 ms or more are counted as a success but not recorded as a time.
	 */
	public static final long MAX_REQUEST_TIME = 20000;

	/**
	 * Passed to the TestCount constructor for every proxy.
	 */
	public static final int TEST_COUNT_BUFFER_SIZE = 2;

	/**
	 * Static, so it is one monitor shared by every MyProxy; all synchronized setters on all
	 * proxies serialize on it, and nested calls such as setBothFail -> setLastFailTime re-enter
	 * it.
	 */
	public static final Integer changeLock = 0;

	public static void d(String s) {
		BatteryActivity.d(s);
	}

	public String host = null;
	public int port = -1;

	public long lastLeasedTime = 0;

	public long lastSuccessTime = 0;
	public long lastFailTime = 0;
	public long lastConnectSuccessTime = 0;
	public long lastConnectFailTime = 0;

	/**
	 * Holds every counter read by the quality, dead and display methods; the per-channel get()
	 * values feed quality while getTotal() values feed the dead checks.
	 */
	public TestCount mCounts = new TestCount(TEST_COUNT_BUFFER_SIZE);

	public Anonymity mAnonymityPlain;
	public Anonymity mAnonymitySsl;

	/**
	 * Reset to true by cleanStat; the fail reporters clear them once the channel is dead.
	 */
	public boolean connectCapable = true;
	public boolean plainCapable = true;
	public boolean remove = false;

	public int importance = IMPORTANCE_HALF_IMPORTANT;

	public MyProxy(String hostport) {
		// Limit 2 keeps everything after the first colon in sa[1], so "a:b:c" gives port text
		// "b:c", which fails to parse and falls back to 80.
		String[] sa = hostport.split(":", 2);
		if (sa.length == 2) {
			host = sa[0];
			try {
				port = Integer.parseInt(sa[1]);
			} catch (NumberFormatException e) {
				// no valid port
				port = 80;
			}
		} else {
			host = sa[0];
			port = 80;
		}

		// Unlike the two-argument constructor, cleanStat is not called here; mCounts is already
		// fresh from its field initializer.
		mAnonymityPlain = Anonymity.ANONYMITY_UNDEFINED;
		mAnonymitySsl = Anonymity.ANONYMITY_UNDEFINED;
	}

	public MyProxy(String host, String strport) {
		mAnonymityPlain = Anonymity.ANONYMITY_UNDEFINED;
		mAnonymitySsl = Anonymity.ANONYMITY_UNDEFINED;
		cleanStat();

		this.host = host;
		// No fallback here: a non-numeric strport throws NumberFormatException out of the
		// constructor.
		this.port = Integer.parseInt(strport);
	}

	/**
	 * Returns an extra amount to add to q, scaled by powers of two around a 1500–1999 ms baseline;
	 * a time of 0 or less yields no bonus.
	 */
	private long bonus4time(long q, long time) {
		long res = 0;
		if (time > 0) {
			// Division is on longs before the double conversion, so round has no effect: 2600 /
			// 500 = 5, giving i = 2 and q >> 2 (100 becomes 25); 600 gives i = -2 and q << 2
			// (400).
			double d = time / 500;
			int i = (int) Math.round(d);
			i -= 3;// 1500-2000 time is standard
			if (i > 0) {
				res = q >> i;
			} else if (i < 0) {
				res = q << Math.abs(i);
			} else {
				res = q;
			}
		}
		return res;
	}

	public void addAnonymityPlain(Anonymity anonymity) {
		if (anonymity == Anonymity.ANONYMITY_UNDEFINED) {
			return;
		}
		if (mAnonymityPlain == Anonymity.ANONYMITY_UNDEFINED
				|| anonymity == Anonymity.NOT_ANONYMOUS) {
			mAnonymityPlain = anonymity;
		}
	}

	public void addAnonymitySsl(Anonymity anonymity) {
		if (anonymity == Anonymity.ANONYMITY_UNDEFINED) {
			return;
		}
		if (mAnonymitySsl == Anonymity.ANONYMITY_UNDEFINED
				|| anonymity == Anonymity.NOT_ANONYMOUS) {
			mAnonymitySsl = anonymity;
		}
	}

	/**
	 * Hands cnt to TestCount under the plain or CONNECT byte counter, with no lock taken here.
	 */
	public void addBytesRead(long cnt, boolean isConnectType) {
		if (isConnectType) {
			mCounts.set(TestCount.CountType.BYTES_READ_CONNECT, cnt);
		} else {
			mCounts.set(TestCount.CountType.BYTES_READ_PLAIN, cnt);
		}
	}

	public void addBytesWritten(long cnt, boolean isConnectType) {
		if (isConnectType) {
			mCounts.set(TestCount.CountType.BYTES_WRITE_CONNECT, cnt);
		} else {
			mCounts.set(TestCount.CountType.BYTES_WRITE_PLAIN, cnt);
		}
	}

	public long best_quality() {
		long plain = plain_quality();
		long connect = connect_quality();
		return Math.max(plain, connect);
	}

	public long bytesReadConnect() {
		return mCounts.get(TestCount.CountType.BYTES_READ_CONNECT);
	}

	public long bytesReadPlain() {
		return mCounts.get(TestCount.CountType.BYTES_READ_PLAIN);
	}

	/**
	 * Resets timestamps, counters and flags under changeLock so readers never see a half-reset
	 * proxy; anonymity and importance are left untouched.
	 */
	public void cleanStat() {
		synchronized (changeLock) {
			lastConnectFailTime = 0;
			lastConnectSuccessTime = 0;
			lastFailTime = 0;
			lastSuccessTime = 0;
			lastLeasedTime = 0;

			mCounts.init();

			plainCapable = true;
			connectCapable = true;
			remove = false;
		}
	}

	public int compareTo(MyProxy other) {
		// The long difference is narrowed to int, so only its sign and small magnitudes are
		// meaningful.
		return (int) (best_quality() - other.best_quality());
	}

	@Override
	public int compareTo(Object o) {
		return compareTo((MyProxy) o);
	}

	public int compareToForTestOrder(MyProxy other) {
		return compareValueForTestOrder() - other.compareValueForTestOrder();
	}

	/**
	 * Takes the smaller of the two channel values, so a proxy is pushed to 99999 only when both
	 * channels are dead; for example plain 0/3 is dead (99999) but connect 2/1 gives 3, so the
	 * result is 3.
	 */
	public int compareValueForTestOrder() {
		long plain = compareValueForTestOrder(getSuccessCount(), getFailCount());
		long connect = compareValueForTestOrder(getConnectSuccessCount(), getConnectFailCount());
		return (int) Math.min(plain, connect);
	}

	private long compareValueForTestOrder(long success, long fail) {
		// A dead channel gets a large fixed value so it sorts after channels that are merely less
		// tested.
		if (is_dead(success, fail)) {
			return 99999;
		} else {
			return success + fail;
		}
	}

	/**
	 * Base ratio from recent counts, plus 1 per KB read once the score exceeds 100, plus the time
	 * bonus computed on that sum; for example a score of 210 with 5120 bytes gives 215, and at an
	 * average time of 1500–1999 ms it doubles to 430.
	 */
	public long connect_quality() {
		long res = quality(getConnectSuccessCount(), getConnectFailCount());
		long read = bytesReadConnect();
		if (res > 100 && read > MIN_BYTES_READ_TO_DEAL) {
			res += read >> 10/* K */;
		}
		res += bonus4time(res, getConnectRequestTimeAverage());
		return res;
	}

	/**
	 * Returns -1 if either channel is NOT_ANONYMOUS, 1 if at least one is IS_ANONYMOUS and neither
	 * is negative, and 0 only when both are undefined.
	 */
	public int getAnonymityInt() {
		int res = 0;
		switch (mAnonymityPlain) {
		case IS_ANONYMOUS:
			switch (mAnonymitySsl) {
			case IS_ANONYMOUS:
			case ANONYMITY_UNDEFINED:
				res = 1;
				break;
			case NOT_ANONYMOUS:
				res = -1;
				break;
			}
			break;
		case ANONYMITY_UNDEFINED:
			switch (mAnonymitySsl) {
			case IS_ANONYMOUS:
				res = 1;
				break;
			case ANONYMITY_UNDEFINED:
				res = 0;
				break;
			case NOT_ANONYMOUS:
				res = -1;
				break;
			}
			break;
		case NOT_ANONYMOUS:
			res = -1;
			break;
		}
		return res;
	}

	public Anonymity getAnonymityPlain() {
		return mAnonymityPlain;
	}

	public Anonymity getAnonymitySsl() {
		return mAnonymitySsl;
	}

	public long getConnectFailCount() {
		return mCounts.get(TestCount.CountType.CONNECT_FAIL);
	}

	public long getConnectFailCountTotal() {
		return mCounts.getTotal(TestCount.CountType.CONNECT_FAIL);
	}

	public long getConnectRequestTimeAverage() {
		return mCounts.get(TestCount.CountType.CONNECT_REQUEST_TIME_AVERAGE);
	}

	public long getConnectSuccessCount() {
		return mCounts.get(TestCount.CountType.CONNECT_SUCCESS);
	}

	public long getConnectSuccessCountTotal() {
		return mCounts.getTotal(TestCount.CountType.CONNECT_SUCCESS);
	}

	public long getFailCount() {
		return mCounts.get(TestCount.CountType.PLAIN_FAIL);
	}

	public String getFailCountStr() {
		return MyProxy.formatCount(getFailCount()) + "/" + MyProxy.formatCount(getConnectFailCount());
	}

	public long getFailCountTotal() {
		return mCounts.getTotal(TestCount.CountType.PLAIN_FAIL);
	}

	public String getHost() {
		return host;
	}

	public int getImportance() {
		return importance;
	}

	public InetSocketAddress getInetSocketAddress() {
		// The InetSocketAddress constructor tries to resolve host on every call, and a port
		// outside 0–65535 (for example the initial -1) throws IllegalArgumentException.
		return new InetSocketAddress(host, port);
	}

	public long getLastConnectFailTime() {
		return lastConnectFailTime;
	}

	public long getLastConnectSuccessTime() {
		return lastConnectSuccessTime;
	}

	public long getLastFailTime() {
		return lastFailTime;
	}

	public long getLastLeasedTime() {
		return lastLeasedTime;
	}

	public long getLastSuccessTime() {
		return lastSuccessTime;
	}

	public long getPlainRequestTimeAverage() {
		return mCounts.get(TestCount.CountType.PLAIN_REQUEST_TIME_AVERAGE);
	}

	public int getPort() {
		return port;
	}

	public long getSuccessCount() {
		return mCounts.get(TestCount.CountType.PLAIN_SUCCESS);
	}

	public String getSuccessCountStr() {
		return MyProxy.formatCount(getSuccessCount()) + "/"
				+ MyProxy.formatCount(getConnectSuccessCount());
	}

	public long getSuccessCountTotal() {
		return mCounts.getTotal(TestCount.CountType.PLAIN_SUCCESS);
	}

	public String hostport() {
		return host + ":" + port;
	}

	public boolean isConnectCapable() {
		return connectCapable;
	}

	public boolean isImportant() {
		return importance == IMPORTANCE_IMPORTANT;
	}

	public boolean isPlainCapable() {
		return plainCapable;
	}

	public boolean isRemove() {
		return remove;
	}

	/**
	 * True only when both channels are bad, so a proxy that still works for either plain or
	 * CONNECT requests is kept.
	 */
	public boolean is_bad() {
		return is_bad_connect() && is_bad_plain();
	}

	public boolean is_bad_connect() {
		return is_dead_connect() || is_bad_quality_connect();
	}

	public boolean is_bad_plain() {
		return is_dead_plain() || is_bad_quality_plain();
	}

	public boolean is_bad_quality_connect() {
		return connect_quality() < BAD_QUALITY;
	}

	public boolean is_bad_quality_plain() {
		return plain_quality() < BAD_QUALITY;
	}

	public boolean is_dead(long success, long fail) {
		// Dead means at least three failures and no success; for example 0 successes and 3
		// failures is dead, while 1 success and 10 failures is not.
		return fail > 2 && success <= 0;
	}

	public boolean is_dead_connect() {
		// Uses lifetime totals rather than the recent counts used for quality, so a channel that
		// ever succeeded never becomes dead.
		return (is_dead(getConnectSuccessCountTotal(), getConnectFailCountTotal()));
	}

	public boolean is_dead_plain() {
		return (is_dead(getSuccessCountTotal(), getFailCountTotal()));
	}

	// importance
	public int nextImportance() {
		// Steps 0 -> 1 -> 2 -> 0; starting from IMPORTANCE_ALL (-1), it gives 0.
		importance++;
		if (importance > IMPORTANCE_IMPORTANT) {
			importance = IMPORTANCE_NOT_IMPORTANT;
		}
		return importance;
	}

	/**
	 * Same formula as connect_quality, applied to the plain counters, byte count and request time.
	 */
	public long plain_quality() {
		long res = quality(getSuccessCount(), getFailCount());
		long read = bytesReadPlain();
		if (res > 100 && read > MIN_BYTES_READ_TO_DEAL) {
			res += read >> 10/* K */;
		}
		res += bonus4time(res, getPlainRequestTimeAverage());
		return res;
	}

	private boolean updateDb(boolean isConnectTest, boolean isSuccess) {
		// Every outcome reporter calls this while still holding changeLock; its boolean result is
		// ignored by all of them.
		return ProxyStatHelper.updateStatDb(this, isConnectTest, isSuccess);
	}

	public void setAnonymityPlain(Anonymity anonymity) {
		mAnonymityPlain = anonymity;
	}

	public void setAnonymitySsl(Anonymity anonymity) {
		mAnonymitySsl = anonymity;
	}

	/**
	 * Records one failure on both channels at once, then recomputes each capability from the
	 * updated totals before persisting each channel's failure separately.
	 */
	public void setBothFail() {
		synchronized (changeLock) {
			setLastFailTime();
			setLastConnectFailTime();

			mCounts.setBothFail();

			setPlainCapable(!is_dead_plain());
			setConnectCapable(!is_dead_connect());

			updateDb(true, false);
			updateDb(false, false);
		}
	}

	public void setConnectCapable(boolean connectCapable) {
		synchronized (changeLock) {
			this.connectCapable = connectCapable;
		}
	}

	public void setConnectFail() {
		synchronized (changeLock) {
			setLastConnectFailTime();
			// Passes -1 instead of an explicit count, as all outcome reporters do; the
			// explicit-value setters pass the caller's number.
			mCounts.set(TestCount.CountType.CONNECT_FAIL, -1);

			// Capability is re-derived after the count changes, so the third failure with no
			// success turns connectCapable off.
			setConnectCapable(!is_dead_connect());
			updateDb(true, false);
		}
	}

	public void setConnectFailCount(long failCount) {
		synchronized (changeLock) {
			mCounts.set(TestCount.CountType.CONNECT_FAIL, failCount);
		}
	}

	public void setConnectSuccess() {
		synchronized (changeLock) {
			setConnectCapable(true);
			setLastConnectSuccessTime();
			mCounts.set(TestCount.CountType.CONNECT_SUCCESS, -1);
			updateDb(true, true);
		}
	}

	public void setConnectSuccess(long startTime) {
		synchronized (changeLock) {
			setConnectCapable(true);
			setLastConnectSuccessTime();
			// A startTime of 0 or less means the caller did not time the request, so only the
			// success is counted.
			if (startTime > 0) {
				d(">>>>" + hostport() + " connectReqTime: "
						+ (System.currentTimeMillis() - startTime));
				long requestTime = System.currentTimeMillis() - startTime;
				if (requestTime < MAX_REQUEST_TIME) {
					// Only times under MAX_REQUEST_TIME reach TestCount with the success, keeping
					// stalled requests out of the average used by bonus4time.
					mCounts.set(TestCount.CountType.CONNECT_SUCCESS, -1, requestTime);
				} else {
					mCounts.set(TestCount.CountType.CONNECT_SUCCESS, -1);
				}
			} else {
				mCounts.set(TestCount.CountType.CONNECT_SUCCESS, -1);
			}
			updateDb(true, true);
		}
	}

	public void setConnectSuccessCount(long successCount) {
		synchronized (changeLock) {
			mCounts.set(TestCount.CountType.CONNECT_SUCCESS, successCount);
		}
	}

	public void setFailCount(long failCount) {
		synchronized (changeLock) {
			mCounts.set(TestCount.CountType.PLAIN_FAIL, failCount);
		}
	}

	public void setHost(String host) {
		synchronized (changeLock) {
			this.host = host;
		}
	}

	public void setLastConnectFailTime() {
		synchronized (changeLock) {
			this.lastConnectFailTime = System.currentTimeMillis();
		}
	}

	public void setLastConnectSuccessTime() {
		synchronized (changeLock) {
			this.lastConnectSuccessTime = System.currentTimeMillis();
		}
	}

	public void setLastFailTime() {
		synchronized (changeLock) {
			this.lastFailTime = System.currentTimeMillis();
		}
	}

	public void setLastLeasedTime() {
		synchronized (changeLock) {
			this.lastLeasedTime = System.currentTimeMillis();
		}
	}

	public void setLastLeasedTime(long newLastLeasedTime) {
		synchronized (changeLock) {
			this.lastLeasedTime = newLastLeasedTime;
		}
	}

	public void setLastSuccessTime() {
		synchronized (changeLock) {
			this.lastSuccessTime = System.currentTimeMillis();
		}
	}

	public void setPlainCapable(boolean plainCapable) {
		synchronized (changeLock) {
			this.plainCapable = plainCapable;
		}
	}

	public void setPlainFail() {
		synchronized (changeLock) {
			setLastFailTime();
			mCounts.set(TestCount.CountType.PLAIN_FAIL, -1);
			setPlainCapable(!is_dead_plain());
			updateDb(false, false);
		}
	}

	public void setPlainSuccess() {
		synchronized (changeLock) {
			setPlainCapable(true);
			setLastSuccessTime();
			mCounts.set(TestCount.CountType.PLAIN_SUCCESS, -1);
			updateDb(false, true);
		}
	}

	public void setPlainSuccess(long startTime) {
		synchronized (changeLock) {
			// Mirrors setConnectSuccess(long) for the plain channel: it marks plain capable,
			// stamps the time, records the success with an optional request time and persists it.
			setPlainCapable(true);
			setLastSuccessTime();
			if (startTime > 0) {
				d(">>>>" + hostport() + " plainReqTime: "
						+ (System.currentTimeMillis() - startTime));
				long requestTime = System.currentTimeMillis() - startTime;
				if (requestTime < MAX_REQUEST_TIME) {
					mCounts.set(TestCount.CountType.PLAIN_SUCCESS, -1, requestTime);
				} else {
					mCounts.set(TestCount.CountType.PLAIN_SUCCESS, -1);
				}
			} else {
				mCounts.set(TestCount.CountType.PLAIN_SUCCESS, -1);
			}
			updateDb(false, true);
		}
	}

	public void setPort(int port) {
		synchronized (changeLock) {
			this.port = port;
		}
	}

	public void setRemove(boolean remove) {
		synchronized (changeLock) {
			this.remove = remove;
		}
	}

	public void setSuccessCount(long successCount) {
		synchronized (changeLock) {
			mCounts.set(TestCount.CountType.PLAIN_SUCCESS, successCount);
		}
	}

	@Override
	public String toString() {
		return hostport() + ", success: " + getSuccessCount() + "/"
				+ lastSuccessTime + ", fail: " + getFailCount() + "/"
				+ lastFailTime + ", connect: " + getConnectSuccessCount()
				+ "/" + lastConnectSuccessTime + ", leased: " + lastLeasedTime;
	}

	/**
	 * Sums the per-channel byte counters from TestCount.get, not lifetime totals.
	 */
	public long totalBytesRead() {
		long res = 0;
		res += bytesReadConnect();
		res += bytesReadPlain();
		return res;
	}

	public String totalBytesReadStr() {
		return strLong(totalBytesRead());
	}

	public static long quality(long successCount, long failCount) {
		// The long counts are widened to float for the ratio, and the result is truncated back to
		// long.
		return qualityFloat(successCount, failCount);
	}

	// use 1/2 for no results
	public static long qualityFloat(float successCount, float failCount) {
		if (successCount <= 0) {
			successCount = 0.5f;
		}
		if (failCount <= 0) {
			failCount = 0.5f;
		}
		// For example 3 successes and 1 failure give 210, while 0 successes and 4 failures give 70
		// * 0.5 / 4 = 8.75, truncated to 8.
		return (long) (NOT_TESTED_QUALITY_FLOAT * successCount / failCount);
	}

	/**
	 * Output is at most about four characters: 1234 -> "1K", 250 -> "2H", 7 -> "07", and negative
	 * values -> "0".
	 */
	public static String formatCount(long cnt) {
		String s;
		if (cnt >= 1000) {
			s = String.format(Locale.US, "%dK", (cnt / 1000));
		} else if (cnt >= 100) {
			s = String.format(Locale.US, "%dH", (cnt / 100));
		} else if (cnt >= 0) {
			s = String.format(Locale.US, "%02d", cnt);
		} else {
			s = "0";
		}
		return s;
	}

	/**
	 * Truncates to whole units using binary multiples: 1536 -> "1Kb", 500 -> "500", and 0 or below
	 * -> "0".
	 */
	public static String strLong(long cnt) {
		String s;
		if (cnt >= G1) {
			s = String.format(Locale.US, "%dGb", (cnt / G1));
		} else if (cnt >= M1) {
			s = String.format(Locale.US, "%dMb", (cnt / M1));
		} else if (cnt >= K1) {
			s = String.format(Locale.US, "%dKb", (cnt / K1));
		} else if (cnt > 0) {
			s = String.format(Locale.US, "%d", cnt);
		} else {
			s = "0";
		}
		return s;
	}
}
