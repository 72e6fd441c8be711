/*
 * Keeps per-proxy HTTP and HTTPS test statistics in a SQLite table with one row per host:port
 * string, through a lazily created singleton helper and cached readable and writable handles held
 * in static fields. updateStatDb gets the writable handle from getDb, and incrementDb then looks
 * up the existing row with get and either updates it from getIncrementedValues or inserts
 * getInitValues. A row is read back as a long array in projection order: indexes 1-2 hold first
 * test times, 3-6 last success and fail times, 7-10 counts and 11 the _id. getInfo turns that
 * array into a multi-line status text, using duration for elapsed times; all times are whole
 * seconds since the epoch, and -1 marks a time never set.
 */
package by.obredex.proxybattery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import by.obredex.proxybattery.BatteryActivity;
import by.obredex.proxybattery.MyProxy;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProxyStatHelper extends SQLiteOpenHelper
{
/**
 * Singleton helper, created by openDb under sSync and set back to null by closeDb.
 */
public static ProxyStatHelper sStatHelper = null;

/**
 * Lock object guarding creation and closing of sStatHelper.
 */
public static Integer sSync = 0;

/**
 * Cached handle reused by getDb until it is closed or found not open.
 */
public static SQLiteDatabase mReadable = null;

public static SQLiteDatabase mWritable = null;

public static final String DATABASE_NAME = "ProxyStat.db";

public static final int DATABASE_VERSION = 1;

public static final String INDEX_NAME = "ProxyStat_index_host_port";

/**
 * Unique index on Host_Port, created by onCreate, so the table holds at most one row per
 * host:port.
 */
public String CREATE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_NAME + " ON ProxyStat (Host_Port)";

public String DROP_INDEX = "DROP INDEX IF EXISTS " + INDEX_NAME;

public static final String SQL_CREATE_ENTRIES = "CREATE TABLE ProxyStat (_id INTEGER PRIMARY KEY,Host_Port TEXT,HTTP_First_Test_t INTEGER,HTTPS_First_Test_t INTEGER,HTTP_Last_Success_t INTEGER,HTTP_Last_Fail_t INTEGER,HTTPS_Last_Success_t INTEGER,HTTPS_Last_Fail_t INTEGER,HTTP_Last_Success_c INTEGER,HTTP_Last_Fail_c INTEGER,HTTPS_Last_Success_c INTEGER,HTTPS_Last_Fail_c INTEGER)";

public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ProxyStat";

/**
 * Queries read only the first row, so this order decides which row is used if several rows match.
 */
public static String sSortOrder = "HTTPS_Last_Success_c DESC";

/**
 * Column order fixes the array layout used by getIncrementedValues and getInfo.
 */
public static String[] mGetProjection = {"Host_Port", "HTTP_First_Test_t", "HTTPS_First_Test_t", "HTTP_Last_Success_t", "HTTP_Last_Fail_t", "HTTPS_Last_Success_t", "HTTPS_Last_Fail_t", "HTTP_Last_Success_c", "HTTP_Last_Fail_c", "HTTPS_Last_Success_c", "HTTPS_Last_Fail_c", "_id"};

public static String sWhereHostPortSelection = "Host_Port = ?";

/**
 * Short date and time in the default locale, used for the "first seen" line.
 */
public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

public static final long SIXTY = 60;

/**
 * Closes both cached handles and then the helper; the next getDb call recreates the helper through
 * openDb.
 */
public static void closeDb()
{
	if (mReadable != null)
	{
		mReadable.close();
		mReadable = null;
	}
	if (mWritable != null)
	{
		mWritable.close();
		mWritable = null;
	}
	if (sStatHelper != null)
	{
		synchronized (sSync)
		{
			sStatHelper.close();
			sStatHelper = null;
		}
	}
}

public static void d(final String msg)
{
	Log.d(ProxyStatHelper.class.getSimpleName(), msg);
}

/**
 * Picks the largest useful units and prefixes a newline. For example, 3725 gives min 62, hr 1 and
 * min_in_hr 2, so "\n01h 02m". 125 gives "\n02m 05s", and 0 gives "".
 */
public static String duration(final long seconds)
{
	String wts = "";
	final long sec = seconds % SIXTY;
	final long min = seconds / SIXTY;
	final long hr = min / SIXTY;
	final long min_in_hr = min % SIXTY;
	if (hr == 0)
	{
		if (min_in_hr == 0)
		{
			if (sec > 0)
			{
				wts = String.format("\n%02d secs", sec);
			}
			else
			{
				wts = "";
			}
		}
		else
		{
			wts = String.format("\n%02dm %02ds", min_in_hr, sec);
		}
	}
	else
	{
		wts = String.format("\n%02dh %02dm", hr, min_in_hr);
	}
	return wts;
}

/**
 * Returns a map with at most one entry, taken from the first matching row and keyed by its
 * Host_Port, with a value in the same layout as the array get. If no row matches, the map is
 * empty.
 */
public static Map get(final SQLiteDatabase db, final String[] selectionArgs)
{
	Cursor cursor = db.query("ProxyStat", mGetProjection, sWhereHostPortSelection, selectionArgs, null, null, sSortOrder);
	final Map map = new HashMap();
	if (cursor.moveToNext())
	{
		map.put(cursor.getString(cursor.getColumnIndexOrThrow("Host_Port")), new long[]{cursor.getLong(cursor.getColumnIndexOrThrow("Host_Port")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_First_Test_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_First_Test_t")),

		cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Success_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Fail_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Success_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Fail_t")),

		cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Success_c")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Fail_c")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Success_c")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Fail_c")),

		cursor.getLong(cursor.getColumnIndexOrThrow("_id"))});
	}
	cursor.close();
	return map;
}

/**
 * Returns the array for the first row matching hostport, or null after logging when none matches.
 */
public static long[] get(final SQLiteDatabase db, final String hostport)
{
	final String[] selectionArgs = {hostport};
	long[] longs = null;
	Cursor cursor = db.query("ProxyStat", mGetProjection, sWhereHostPortSelection, selectionArgs, null, null, sSortOrder);
	if (cursor.moveToNext())
	{
		longs = new long[]{cursor.getLong(cursor.getColumnIndexOrThrow("Host_Port")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_First_Test_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_First_Test_t")),

		cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Success_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Fail_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Success_t")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Fail_t")),

		cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Success_c")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTP_Last_Fail_c")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Success_c")), cursor.getLong(cursor.getColumnIndexOrThrow("HTTPS_Last_Fail_c")),

		cursor.getLong(cursor.getColumnIndexOrThrow("_id"))};
	}
	else
	{
		d("not found: " + hostport);
	}
	cursor.close();
	return longs;
}

/**
 * Any exception, including a failure to open the database, gives null, exactly like a missing row.
 */
public static long[] get(final String hostport)
{
	try
	{
		return get(getReadableDb(), hostport);
	}
	catch (Exception e)
	{
		return null;
	}
}

/**
 * Returns the cached handle while it is open. Otherwise it asks the helper, which is created on
 * first use with the BatteryActivity.getActivity context, and caches whatever that returns.
 */
public static SQLiteDatabase getDb(final boolean write)
{
	SQLiteDatabase sqLiteDatabase = write ? mWritable : mReadable;
	if (sqLiteDatabase == null || !sqLiteDatabase.isOpen())
	{
		final SQLiteOpenHelper dbHelper = getDbHelper();
		sqLiteDatabase = write ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
		if (sqLiteDatabase != null && !sqLiteDatabase.isOpen()) // not usable: close everything and retry once
		{
			// closeDb also nulls sStatHelper, but the retry still goes through the local dbHelper
			// reference.
			closeDb();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {}
			sqLiteDatabase = write ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
		}
		// Only the handle of the requested kind is cached; the other is left as it was.
		if (write)
		{
			mWritable = sqLiteDatabase;
		}
		else
		{
			mReadable = sqLiteDatabase;
		}
	}
	return sqLiteDatabase;
}

public static ProxyStatHelper getDbHelper()
{
	return getDbHelper(BatteryActivity.getActivity());
}

public static ProxyStatHelper getDbHelper(Context context)
{
	openDb(context);
	return sStatHelper;
}

/**
 * Copies the previous row and changes only the columns for the tested protocol and outcome: that
 * time becomes now and that count grows by one. For example, an HTTPS success with last_entry[9]=4
 * writes HTTPS_Last_Success_c 5 and HTTPS_Last_Success_t now, and copies every HTTP column
 * unchanged.
 */
public static ContentValues getIncrementedValues(final String hostport, final long[] last_entry, final boolean https, final boolean success)
{
	final ContentValues values = new ContentValues();
	final long now = System.currentTimeMillis() / 1000;
	values.put("Host_Port", hostport);
	// The first-test time is set only while it is still negative, meaning that protocol was never
	// tested before.
	values.put("HTTP_First_Test_t", !https && last_entry[1] < 0 ? now : last_entry[1]);
	values.put("HTTPS_First_Test_t", https && last_entry[2] < 0 ? now : last_entry[2]);

	values.put("HTTP_Last_Success_t", success && !https ? now : last_entry[3]);
	values.put("HTTP_Last_Fail_t", !success && !https ? now : last_entry[4]);
	values.put("HTTPS_Last_Success_t", success && https ? now : last_entry[5]);
	values.put("HTTPS_Last_Fail_t", !success && https ? now : last_entry[6]);

	values.put("HTTP_Last_Success_c", success && !https ? last_entry[7] + 1 : last_entry[7]);
	values.put("HTTP_Last_Fail_c", !success && !https ? last_entry[8] + 1 : last_entry[8]);
	values.put("HTTPS_Last_Success_c", success && https ? last_entry[9] + 1 : last_entry[9]);
	values.put("HTTPS_Last_Fail_c", !success && https ? last_entry[10] + 1 : last_entry[10]);
	return values;
}

/**
 * Builds the text from the stored row. It returns "Not found" when the row is missing or when both
 * first-test times are not positive.
 */
public static String getInfo(MyProxy myProxy)
{
	final long[] query = ProxyStatHelper.get(myProxy.hostport());
	if (query != null)
	{
		// The later of the two first-test times is the one shown.
		long first = Math.max(query[1], query[2]);
		if (first > 0)
		{
			final Date date = new Date(first * 1000);
			long now = System.currentTimeMillis() / 1000;

			long HTTP_LAST_SUCCESS_TIME = query[3];
			long HTTP_LAST_FAIL_TIME = query[4];

			long HTTPS_LAST_SUCCESS_TIME = query[5];
			long HTTPS_LAST_FAIL_TIME = query[6];

			long HTTP_LAST_SUCCESS_COUNT = query[7];
			long HTTP_LAST_FAIL_COUNT = query[8];

			long HTTPS_LAST_SUCCESS_COUNT = query[9];
			long HTTPS_LAST_FAIL_COUNT = query[10];

			String firstSeen = "first seen: " + dateFormat.format(date) + "\n";
			// An equal fail and success time shows as ok. A protocol with neither (both -1) was
			// never tested.
			String http = "HTTP " + ((HTTP_LAST_FAIL_TIME < 0 && HTTP_LAST_SUCCESS_TIME < 0) ? "not tested\n" : ((HTTP_LAST_FAIL_TIME > HTTP_LAST_SUCCESS_TIME) ? "fail " + duration(now - HTTP_LAST_FAIL_TIME) : "ok" + duration(now - HTTP_LAST_SUCCESS_TIME)) + " ago\n");
			// As with HTTP, a result only counts as a fail when its fail time is strictly later
			// than its success time.
			String https = "HTTPS " + ((HTTPS_LAST_FAIL_TIME < 0 && HTTPS_LAST_SUCCESS_TIME < 0) ? "not tested\n" : ((HTTPS_LAST_FAIL_TIME > HTTPS_LAST_SUCCESS_TIME) ? "fail " + duration(now - HTTPS_LAST_FAIL_TIME) : "ok" + duration(now - HTTPS_LAST_SUCCESS_TIME)) + " ago\n");
			// Order is HTTP ok / HTTPS ok / HTTP fail / HTTPS fail. For example, "3/0/1/0" means
			// three HTTP successes and one HTTP failure.
			String counts = HTTP_LAST_SUCCESS_COUNT + "/" + HTTPS_LAST_SUCCESS_COUNT + "/" + HTTP_LAST_FAIL_COUNT + "/" + HTTPS_LAST_FAIL_COUNT;
			return firstSeen + http + https + counts;
		}
	}
	return "Not found";
}

/**
 * Builds the row for a first test: only the tested protocol gets the timestamp t and a count of 1,
 * and all other times are -1 and counts 0. For example, a failed HTTP test sets HTTP_First_Test_t
 * and HTTP_Last_Fail_t to t and HTTP_Last_Fail_c to 1.
 */
public static ContentValues getInitValues(String hostport, boolean https, boolean success)
{
	final ContentValues values = new ContentValues();
	final long t = System.currentTimeMillis() / 1000;

	values.put("Host_Port", hostport);
	values.put("HTTP_First_Test_t", !https ? t : -1);
	values.put("HTTPS_First_Test_t", https ? t : -1);

	values.put("HTTP_Last_Success_t", !https && success ? t : -1);
	values.put("HTTP_Last_Fail_t", !https && !success ? t : -1);
	values.put("HTTPS_Last_Success_t", https && success ? t : -1);
	values.put("HTTPS_Last_Fail_t", https && !success ? t : -1);

	values.put("HTTP_Last_Success_c", !https && success ? 1 : 0);
	values.put("HTTP_Last_Fail_c", !https && !success ? 1 : 0);
	values.put("HTTPS_Last_Success_c", https && success ? 1 : 0);
	values.put("HTTPS_Last_Fail_c", https && !success ? 1 : 0);

	return values;
}

public static SQLiteDatabase getReadableDb()
{
	return getDb(false);
}

public static SQLiteDatabase getWritableDb()
{
	return getDb(true);
}

/**
 * Reads the row and then writes it back on the same handle. It returns true only if update changed
 * at least one row or insert returned a row id other than -1.
 */
public static boolean incrementDb(final SQLiteDatabase db, final String hostport, final boolean https, final boolean success)
{
	try
	{
		boolean written = false;
		final long[] last_values = get(db, hostport);
		if (last_values != null)
		{
			final int updated = db.update("ProxyStat", getIncrementedValues(hostport, last_values, https, success), ProxyStatHelper.sWhereHostPortSelection, new String[]{hostport});
			d("update: " + hostport + "/" + updated);
			written = updated > 0;
		}
		else
		{
			final long id = db.insert("ProxyStat", null, getInitValues(hostport, https, success));
			d("insert: " + hostport + ", id=" + id);
			written = id != -1;
		}
		return written;
	}
	catch (IllegalArgumentException e)
	{
		e.printStackTrace();
	}
	return false;
}

/**
 * Creates the helper only once; on later calls the context is ignored.
 */
public static void openDb(final Context context)
{
	synchronized (sSync)
	{
		if (sStatHelper == null)
		{
			sStatHelper = new ProxyStatHelper(context);
		}
	}
}

/**
 * Returns false when the handle cannot be opened or incrementDb throws, printing the stack trace.
 */
public static boolean updateStatDb(final MyProxy myProxy, final boolean https, final boolean success)
{
	try
	{
		final SQLiteDatabase writableDb = getWritableDb();

		try
		{
			return ProxyStatHelper.incrementDb(writableDb, myProxy.hostport(), https, success);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
	return false;
}

public ProxyStatHelper(Context context)
{
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
}

/**
 * A failed statement is only printed, so the database can end up without the table or the index.
 */
@Override public void onCreate(SQLiteDatabase db)
{
	try
	{
		db.execSQL(SQL_CREATE_ENTRIES);
		db.execSQL(CREATE_INDEX);
	}
	catch (SQLException e)
	{
		e.printStackTrace();
	}
}

/**
 * For a target version of 3 or lower this drops the index. If dropping fails, the table is dropped
 * and recreated empty, which loses all statistics.
 */
@Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
	d(DATABASE_NAME + " onDowngrade: " + oldVersion + "->" + newVersion);
	if (newVersion <= 3)
	{
		try
		{
			d(DROP_INDEX);
			db.execSQL(DROP_INDEX);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			db.execSQL(SQL_DELETE_ENTRIES);
			onCreate(db);
		}
	}
}

/**
 * For a target version of 4 or higher this creates the unique index. If that fails, for example
 * because duplicate Host_Port rows already exist, the table is dropped and recreated empty.
 */
@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
	d(DATABASE_NAME + " onUpgrade: " + oldVersion + "->" + newVersion);
	if (newVersion >= 4)
	{
		try
		{
			d(CREATE_INDEX);
			db.execSQL(CREATE_INDEX);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			db.execSQL(SQL_DELETE_ENTRIES);
			onCreate(db);
		}
	}
}
}
