/*
 * Stores per-proxy success and failure totals in one SQLite table, with a unique index on the
 * host:port text, and hands out shared readable and writable database handles through static
 * fields. getWritableDb and getReadableDb create the helper on first use and reopen a cached
 * handle once it is closed. closeDb clears both handles and the helper, so the next call rebuilds
 * them. insertOrUpdate looks up a proxy's row first and then updates or inserts it. The get
 * methods read back the first matching row as success, fail, timestamp and id; version changes
 * only add or drop the index.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CREATE TABLE ProxyDb (_id INTEGER PRIMARY KEY, Host_Port TEXT, Success INTEGER, Fail INTEGER, Timestamp INTEGER);
 * CREATE UNIQUE INDEX ProxyDb_index_host_port ON ProxyDb (Host_Port);
 */

public class ProxyDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, bump this
    public static final int DATABASE_VERSION = 4;

    /**
     * Shared by CREATE_INDEX and DROP_INDEX so that upgrade and downgrade act on the same index.
     */
    public static final String INDEX_NAME = "ProxyDb_index_host_port";

    public static final String DATABASE_NAME = "ProxyFail.db";

    /**
     * IF NOT EXISTS lets both onCreate and onUpgrade run this when the index already exists; being
     * unique, it makes a second insert with the same Host_Port fail.
     */
    public String CREATE_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_NAME +
            " ON ProxyDb (Host_Port)";
    public String DROP_INDEX =
            "DROP INDEX IF EXISTS " + INDEX_NAME;


    /**
     * Host_Port has no constraint of its own here; its uniqueness comes only from the separate
     * index.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE ProxyDb (" +
                    "_id INTEGER PRIMARY KEY," +
                    "Host_Port TEXT," +
                    "Success INTEGER," +
                    "Fail INTEGER," +
                    "Timestamp INTEGER)";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ProxyDb";

    public ProxyDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * An SQLException is printed and not rethrown, so the caller sees no failure.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_CREATE_ENTRIES);
            db.execSQL(CREATE_INDEX);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Versions 3 and below keep no unique index: a 4->3 downgrade drops it. If the drop fails, the
     * table is dropped and rebuilt through onCreate, losing all stored counts.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int versionForIndex = 3;
        d(DATABASE_NAME + " onDowngrade: " + oldVersion + "->" + newVersion);
        if (newVersion <= versionForIndex) {
            try {
                d(DROP_INDEX);
                db.execSQL(DROP_INDEX);
            } catch (SQLException e) {
                e.printStackTrace();
                db.execSQL(SQL_DELETE_ENTRIES);
                onCreate(db);
            }
        }
    }

    /**
     * A 3->4 upgrade adds the unique index. If existing duplicate Host_Port rows make it fail, the
     * table is dropped and rebuilt empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int versionForIndex = 4;
        d(DATABASE_NAME + " onUpgrade: " + oldVersion + "->" + newVersion);
        if (newVersion >= versionForIndex) {
            try {
                d(CREATE_INDEX);
                db.execSQL(CREATE_INDEX);
            } catch (SQLException e) {
                e.printStackTrace();
                db.execSQL(SQL_DELETE_ENTRIES);
                onCreate(db);
            }
        }
    }

    /**
     * Process-wide state: one helper plus one cached readable and one cached writable handle,
     * shared by every caller of the static methods.
     */
    public static ProxyDbHelper sDbHelper = null;
    /**
     * Lock used while creating and clearing sDbHelper.
     */
    public static Integer sSync = 0;
    public static SQLiteDatabase mReadable = null;
    public static SQLiteDatabase mWritable = null;

    /**
     * The get methods look columns up by name, so this order does not fix the layout of the arrays
     * they return.
     */
    public static String[] mGetProjection = {
            "Host_Port",
            "Success",
            "Fail",
            "Timestamp",
            "_id",
    };

    /**
     * If several rows share a Host_Port, the one with the highest Success comes first and is the
     * only one read.
     */
    public static String sSortOrder = "Success DESC";

    public static ProxyDbHelper getDbHelper() {
        return getDbHelper(BatteryActivity.getActivity());
    }

    public static ProxyDbHelper getDbHelper(Context context) {
        openDb(context);
        return sDbHelper;
    }

    /**
     * Creates the helper at most once under sSync. SQLiteOpenHelper opens the file only at the
     * first get*Database call, which is also when onCreate or onUpgrade runs.
     */
    public static void openDb(Context context) {
        synchronized (sSync) {
            if (sDbHelper == null) {
                sDbHelper = new ProxyDbHelper(context);
            }
        }
    }

    /**
     * Handles are closed before the helper. After this, getDb builds a new helper on its next
     * call.
     */
    public static void closeDb() {
        if (mReadable != null) {
            mReadable.close();
            mReadable = null;
        }
        if (mWritable != null) {
            mWritable.close();
            mWritable = null;
        }
        if (sDbHelper != null) {
            synchronized (sSync) {
                sDbHelper.close();
                sDbHelper = null;
            }
        }
    }

    public static void d(String text) {
        Log.d(ProxyDbHelper.class.getSimpleName(), text);
    }

    public static SQLiteDatabase getWritableDb() {
        return getDb(true);
    }
    public static SQLiteDatabase getReadableDb() {
        return getDb(false);
    }

    /**
     * Returns the cached handle while it is still open; otherwise it asks the helper for a fresh
     * one and caches it for later calls.
     */
    public static SQLiteDatabase getDb(boolean isWritable) {
        SQLiteDatabase sqLiteDatabase = isWritable ? mWritable : mReadable;
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            SQLiteOpenHelper sqLiteOpenHelper = ProxyDbHelper.getDbHelper();
            sqLiteDatabase =
                    isWritable
                            ? sqLiteOpenHelper.getWritableDatabase()
                            : sqLiteOpenHelper.getReadableDatabase();
            if (sqLiteDatabase != null && !sqLiteDatabase.isOpen()) {
                // got a closed database: reset everything, wait and retry once
                closeDb();
                try {
                    // An interruption just ends the wait early; the retry still happens.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
                sqLiteDatabase =
                        isWritable
                                ? sqLiteOpenHelper.getWritableDatabase()
                                : sqLiteOpenHelper.getReadableDatabase();
            }
            if (isWritable)
                mWritable = sqLiteDatabase;
            else
                mReadable = sqLiteDatabase;
        }
        return sqLiteDatabase;
    }

    /**
     * Counts are summed and replace the stored ones rather than adding to them: 2 connect
     * successes plus 5 successes store Success = 7. Timestamp is in whole seconds.
     */
    public static void insertOrUpdate(SQLiteDatabase db, MyProxy proxy) {
        ContentValues values = new ContentValues();
        String hostPort = proxy.hostport();
        values.put("Host_Port", hostPort);
        values.put("Success", proxy.getConnectSuccessCount() + proxy.getSuccessCount());
        values.put("Fail", proxy.getConnectFailCount() + proxy.getFailCount());
        values.put("Timestamp", System.currentTimeMillis() / 1000);
        try {
            // The lookup picks update or insert, because the unique index would reject a second
            // row for the same Host_Port.
            long[] old_values = get(db, hostPort);
            if (old_values != null) {
                int count = db.update("ProxyDb",
                        values, sWhereHostPortSelection, new String[]{hostPort});
                d("update: " + hostPort + "/" + count);
            }
            else {
                long row = db.insert("ProxyDb", null, values);
                d("insert: " + hostPort + ", id=" + row);
            }
        }
        catch (IllegalArgumentException e) {
            // A bad argument for this proxy is printed and skipped without stopping the caller's
            // loop.
            e.printStackTrace();
        }
    }

    /**
     * One writable handle is reused for the whole list. Rows are written one by one with no
     * transaction, so rows written before an exception stay stored.
     */
    public static void insertOrUpdate(List<MyProxy> proxies) {
        try {
            SQLiteDatabase writableDb = getWritableDb();
            try {
                for (MyProxy proxy : proxies) {
                    insertOrUpdate(writableDb, proxy);
                }
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String sWhereHostPortSelection = "Host_Port = ?";
    /**
     * Returns a map with at most one entry, host:port to [Success, Fail, Timestamp, _id], or an
     * empty map when nothing matches. selectionArgs must hold exactly one value for the single
     * placeholder.
     */
    public static Map get(SQLiteDatabase db, String[] selectionArgs) {
        Map map = new HashMap();
        Cursor cursor = db.query(
                "ProxyDb",
                mGetProjection,
                sWhereHostPortSelection,
                selectionArgs,
                null,
                null,
                sSortOrder
        );
        while (cursor.moveToNext()) {
            long[] row = new long[4];
            String hostPort = cursor.getString(cursor.getColumnIndexOrThrow("Host_Port"));
            row[0] = cursor.getLong(cursor.getColumnIndexOrThrow("Success"));
            row[1] = cursor.getLong(cursor.getColumnIndexOrThrow("Fail"));
            row[2] = cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp"));
            row[3] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            map.put(hostPort, row);
            break; // only the first row is used
        }
        cursor.close();
        return map;
    }

    /**
     * Any exception, including a failure to open the database, returns null, the same as a missing
     * row, so callers cannot tell the two apart.
     */
    public static long[] get(String hostPort) {
        long[] row = null;
        try {
            row = get(getReadableDb(), hostPort);
        }
        catch (Exception e) {
            return null; // fail - go as is
        }
        return row;
    }
    /**
     * Returns [Success, Fail, Timestamp, _id] for the first match, or null when no row has this
     * host:port.
     */
    public static long[] get(SQLiteDatabase db, String hostPort) {
        long[] row = null;
        String[] selectionArgs = { hostPort, };
        Cursor cursor = db.query(
                "ProxyDb",
                mGetProjection,
                sWhereHostPortSelection,
                selectionArgs,
                null,
                null,
                sSortOrder
        );
        while (cursor.moveToNext()) {
            row = new long[] {
                    cursor.getLong(cursor.getColumnIndexOrThrow("Success")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("Fail")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            };
            break; // only the first row is used
        }
        if (row == null) {
            d("not found: " + hostPort);
        }
        cursor.close();
        return row;
    }

}
