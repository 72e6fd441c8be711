/*
 * Names the table and columns of a ProxyStat table that records, per host:port, HTTP and HTTPS
 * test timestamps and success and fail counts. ProxyEntry also inherits _ID and _COUNT from
 * BaseColumns.
 */
package by.obredex.proxybattery.db;

import android.provider.BaseColumns;

public final class ProxyStatContract {
    public ProxyStatContract() {}

    public static class ProxyEntry implements BaseColumns {
        public static final String TABLE_NAME = "ProxyStat";
        public static final String COLUMN_NAME_HOST_PORT = "Host_Port";
        /**
         * For each protocol there is a first-test timestamp plus last success and last fail
         * timestamps and counts. The suffix _t marks a timestamp and _c a count.
         */
        public static final String COLUMN_NAME_HTTPS_FIRST_TEST_TIMESTAMP = "HTTPS_First_Test_t";
        public static final String COLUMN_NAME_HTTPS_SUCCESS_TIMESTAMP = "HTTPS_Last_Success_t";
        public static final String COLUMN_NAME_HTTPS_FAIL_TIMESTAMP = "HTTPS_Last_Fail_t";
        public static final String COLUMN_NAME_HTTPS_SUCCESS_COUNT = "HTTPS_Last_Success_c";
        public static final String COLUMN_NAME_HTTPS_FAIL_COUNT = "HTTPS_Last_Fail_c";
        public static final String COLUMN_NAME_HTTP_FIRST_TEST_TIMESTAMP = "HTTP_First_Test_t";
        public static final String COLUMN_NAME_HTTP_SUCCESS_TIMESTAMP = "HTTP_Last_Success_t";
        public static final String COLUMN_NAME_HTTP_FAIL_TIMESTAMP = "HTTP_Last_Fail_t";
        public static final String COLUMN_NAME_HTTP_SUCCESS_COUNT = "HTTP_Last_Success_c";
        public static final String COLUMN_NAME_HTTP_FAIL_COUNT = "HTTP_Last_Fail_c";
    }
}
