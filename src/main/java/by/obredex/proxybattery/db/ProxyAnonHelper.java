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

/**
 * CREATE TABLE ProxyAnon (_id INTEGER PRIMARY KEY, Host_Port TEXT, Plain INTEGER, Anonymity INTEGER, Timestamp INTEGER, Ssl INTEGER);
 * CREATE UNIQUE INDEX ProxyAnon_index_host_port ON ProxyAnon (Host_Port);
 * Anonymity is counted as MyProxy.getAnonymityInt counts it: 1 anonymous, 0 unknown, -1 not
 * anonymous. Plain and Ssl hold each side, Anonymity both together.
 */
public class ProxyAnonHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "ProxyAnon.db";

    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE ProxyAnon (" +
                    "_id INTEGER PRIMARY KEY," +
                    "Host_Port TEXT," +
                    "Plain INTEGER," +
                    "Anonymity INTEGER," +
                    "Timestamp INTEGER," +
                    "Ssl INTEGER)";

    public static final String CREATE_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS ProxyAnon_index_host_port ON ProxyAnon (Host_Port)";

    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ProxyAnon";

    /**
     * get() returns the columns in this order: plain anonymity at index 0, SSL anonymity at 3.
     */
    public static String[] mGetProjection = {"Plain", "Anonymity", "Timestamp", "Ssl", "_id"};

    public static String sWhereHostPortSelection = "Host_Port = ?";

    public static ProxyAnonHelper sAnonHelper = null;
    public static Integer sSync = 0;
    public static SQLiteDatabase mReadable = null;
    public static SQLiteDatabase mWritable = null;

    public ProxyAnonHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_CREATE_ENTRIES);
            db.execSQL(CREATE_INDEX);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        d(DATABASE_NAME + " onUpgrade: " + oldVersion + "->" + newVersion);
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public static void d(String text) {
        Log.d(ProxyAnonHelper.class.getSimpleName(), text);
    }

    /**
     * Builds the helper once; later calls ignore their context until closeDb clears it.
     */
    public static ProxyAnonHelper getDbHelper() {
        synchronized (sSync) {
            if (sAnonHelper == null) {
                sAnonHelper = new ProxyAnonHelper(BatteryActivity.getActivity());
            }
            return sAnonHelper;
        }
    }

    public static void closeDb() {
        if (mReadable != null) {
            mReadable.close();
            mReadable = null;
        }
        if (mWritable != null) {
            mWritable.close();
            mWritable = null;
        }
        synchronized (sSync) {
            if (sAnonHelper != null) {
                sAnonHelper.close();
                sAnonHelper = null;
            }
        }
    }

    /**
     * Caches one readable and one writable handle, reopened when missing or closed.
     */
    public static SQLiteDatabase getDb(boolean isWritable) {
        SQLiteDatabase db = isWritable ? mWritable : mReadable;
        if (db == null || !db.isOpen()) {
            db = isWritable ? getDbHelper().getWritableDatabase() : getDbHelper().getReadableDatabase();
            if (isWritable)
                mWritable = db;
            else
                mReadable = db;
        }
        return db;
    }

    private static int anonymityToInt(MyProxy.Anonymity anonymity) {
        switch (anonymity) {
            case IS_ANONYMOUS:
                return 1;
            case NOT_ANONYMOUS:
                return -1;
            default:
                return 0;
        }
    }

    public static MyProxy.Anonymity intToAnonymity(int anonymity) {
        if (anonymity > 0) return MyProxy.Anonymity.IS_ANONYMOUS;
        if (anonymity < 0) return MyProxy.Anonymity.NOT_ANONYMOUS;
        return MyProxy.Anonymity.ANONYMITY_UNDEFINED;
    }

    /**
     * Returns {Plain, Anonymity, Timestamp, Ssl, _id}, or null when the proxy has no row or the
     * lookup fails.
     */
    public static long[] get(String hostPort) {
        try {
            Cursor cursor = getDb(false).query("ProxyAnon", mGetProjection, sWhereHostPortSelection,
                    new String[]{hostPort}, null, null, null);
            long[] row = null;
            if (cursor.moveToNext()) {
                row = new long[mGetProjection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getLong(i);
                }
            }
            cursor.close();
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the proxy's anonymity with the time in seconds. A null proxy (the local proxy's own
     * test) stores nothing.
     */
    public static void insertOrUpdate(MyProxy proxy) {
        if (proxy == null) return;
        ContentValues values = new ContentValues();
        String hostPort = proxy.hostport();
        values.put("Host_Port", hostPort);
        values.put("Plain", anonymityToInt(proxy.getAnonymityPlain()));
        values.put("Anonymity", proxy.getAnonymityInt());
        values.put("Timestamp", System.currentTimeMillis() / 1000);
        values.put("Ssl", anonymityToInt(proxy.getAnonymitySsl()));
        try {
            SQLiteDatabase db = getDb(true);
            if (get(hostPort) != null) {
                db.update("ProxyAnon", values, sWhereHostPortSelection, new String[]{hostPort});
            } else {
                db.insert("ProxyAnon", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
