/*
 * Keeps running proxy-test statistics as a series of TestCountBlock records in mBuffer, one per
 * hour of activity. Each set call takes the buffer lock. It then uses the newest block, or starts
 * a new one when the newest is over an hour old, and passes the value to incCount, which either
 * increments or overwrites a field. get reads one value from the newest block and getTotal adds it
 * across every block reached from the tail. Both go through getCount, which maps a CountType to a
 * block field or to a derived average.
 */
package by.obredex.proxybattery;

import java.io.Serializable;

/**
 * Per-type counters kept as hourly blocks in mBuffer, newest at the tail. get, getTotal, init and
 * set lock on mBuffer.
 */
public class TestCount implements Serializable {
    /**
     * One hour in milliseconds; set compares it against the gap since the newest block's
     * start_time, and TestCountBlock divides elapsed time by it.
     */
    public static final long HOUR = 3600000;
    public TailCircularBuffer mBuffer;

    /**
     * The _SET members overwrite byte totals instead of adding to them. The two _AVERAGE members
     * are read-only values derived from request count and time, and incCount ignores them.
     */
    public enum CountType {
        CONNECT_SUCCESS,
        CONNECT_FAIL,
        PLAIN_SUCCESS,
        PLAIN_FAIL,
        BYTES_READ_PLAIN,
        BYTES_READ_CONNECT,
        BYTES_READ_PLAIN_SET,
        BYTES_READ_CONNECT_SET,
        BYTES_WRITE_PLAIN,
        BYTES_WRITE_CONNECT,
        BYTES_WRITE_PLAIN_SET,
        BYTES_WRITE_CONNECT_SET,
        PLAIN_REQUEST_TIME_AVERAGE,
        CONNECT_REQUEST_TIME_AVERAGE
    }

    public TestCount(int size) {
        this.mBuffer = new TailCircularBuffer(size);
    }

    /**
     * Maps a type to one field of block. The four _SET types always read as 0. An average is
     * integer time divided by count, or -1 when no request was timed; for example, a request time
     * of 950 over 4 requests gives 237.
     */
    private long getCount(TestCountBlock block, CountType type) {
        switch (type) {
            case CONNECT_SUCCESS:
                return block.connect_success_count;
            case CONNECT_FAIL:
                return block.connect_fail_count;
            case PLAIN_SUCCESS:
                return block.plain_success_count;
            case PLAIN_FAIL:
                return block.plain_fail_count;
            case BYTES_READ_PLAIN:
                return block.plain_bytes_read;
            case BYTES_READ_CONNECT:
                return block.connect_bytes_read;
            case BYTES_READ_PLAIN_SET:
                return 0L;
            case BYTES_READ_CONNECT_SET:
                return 0L;
            case BYTES_WRITE_PLAIN:
                return block.plain_bytes_write;
            case BYTES_WRITE_CONNECT:
                return block.connect_bytes_write;
            case BYTES_WRITE_PLAIN_SET:
                return 0L;
            case BYTES_WRITE_CONNECT_SET:
                return 0L;
            case PLAIN_REQUEST_TIME_AVERAGE:
                if (block.plain_request_count > 0) {
                    return block.plain_request_time / block.plain_request_count;
                }
                return -1L;
            case CONNECT_REQUEST_TIME_AVERAGE:
                if (block.connect_request_count > 0) {
                    return block.connect_request_time / block.connect_request_count;
                }
                return -1L;
            default:
                return 0L;
        }
    }

    // A first value of -1 (or any negative value for the fail counters) increments;
    // otherwise the value is stored. An optional second value is a request time.
    private void incCount(TestCountBlock block, CountType type, long... count) {
        // count must hold at least one value, or count[0] throws. For example, set(PLAIN_SUCCESS,
        // -1, 120) adds one success, one timed request and 120 to the time total, while
        // set(PLAIN_SUCCESS, 7) overwrites the success count with 7.
        switch (type) {
            case CONNECT_SUCCESS:
                if (count[0] == -1) {
                    block.connect_success_count++;
                    if (count.length > 1) {
                        block.connect_request_count++;
                        block.connect_request_time += count[1];
                    }
                    return;
                }
                block.connect_success_count = count[0];
                return;
            case CONNECT_FAIL:
                // Fail counters increment on any negative first value, not only on -1.
                block.connect_fail_count = count[0] < 0 ? block.connect_fail_count + 1 : count[0];
                return;
            case PLAIN_SUCCESS:
                if (count[0] == -1) {
                    block.plain_success_count++;
                    if (count.length > 1) {
                        block.plain_request_count++;
                        block.plain_request_time += count[1];
                    }
                    return;
                }
                block.plain_success_count = count[0];
                return;
            case PLAIN_FAIL:
                block.plain_fail_count = count[0] < 0 ? block.plain_fail_count + 1 : count[0];
                return;
            case BYTES_READ_PLAIN:
                block.plain_bytes_read += count[0];
                return;
            case BYTES_READ_CONNECT:
                block.connect_bytes_read += count[0];
                return;
            case BYTES_READ_PLAIN_SET:
                block.plain_bytes_read = count[0];
                return;
            case BYTES_READ_CONNECT_SET:
                block.connect_bytes_read = count[0];
                return;
            case BYTES_WRITE_PLAIN:
                block.plain_bytes_write += count[0];
                return;
            case BYTES_WRITE_CONNECT:
                block.connect_bytes_write += count[0];
                return;
            case BYTES_WRITE_PLAIN_SET:
                block.plain_bytes_write = count[0];
                return;
            case BYTES_WRITE_CONNECT_SET:
                block.connect_bytes_write = count[0];
                return;
            default:
                return;
        }
    }

    /**
     * Returns 0 when the buffer holds no block yet.
     */
    public long get(CountType type) {
        synchronized (this.mBuffer) {
            TestCountBlock newest = (TestCountBlock) this.mBuffer.getFromTail(0);
            if (newest != null) {
                return getCount(newest, type);
            }
            return 0L;
        }
    }

    public long getTotal(CountType type) {
        long total = 0;
        synchronized (this.mBuffer) {
            // Walks from newest towards oldest and stops at the first empty slot, so a partly
            // filled buffer is summed without touching a null block.
            for (int i = 0; i < this.mBuffer.size(); i++) {
                TestCountBlock block = (TestCountBlock) this.mBuffer.getFromTail(i);
                if (block == null) {
                    break;
                }
                total += getCount(block, type);
            }
        }
        return total;
    }

    /**
     * Zeroes every field of the newest block, start_time included. Because its start is then 0,
     * the next set finds it more than an hour old and starts a fresh block from it.
     */
    public void init() {
        synchronized (this.mBuffer) {
            TestCountBlock newest = (TestCountBlock) this.mBuffer.getFromTail(0);
            if (newest != null) {
                newest.init();
            }
        }
    }

    // Counts go into the newest block; a new block is started once the newest is older than an hour.
    public void set(CountType type, long... count) {
        synchronized (this.mBuffer) {
            long currentTime = System.currentTimeMillis();
            TestCountBlock newest = (TestCountBlock) this.mBuffer.getFromTail(0);
            // The new block takes part of newest's counts in its constructor. The value is applied
            // to it before storeToTail makes it the newest.
            if (newest == null || currentTime - newest.start_time > HOUR) {
                TestCountBlock block = new TestCountBlock(currentTime, newest);
                incCount(block, type, count);
                this.mBuffer.storeToTail(block);
                if (newest != null) {
                    BatteryActivity.d("start_time: " + newest.start_time + ", now: " + currentTime);
                }
            } else {
                incCount(newest, type, count);
            }
        }
    }

    /**
     * Records one failed attempt for both plain and connect, as two separate set calls that each
     * take the lock.
     */
    public void setBothFail() {
        set(CountType.PLAIN_FAIL, -1);
        set(CountType.CONNECT_FAIL, -1);
    }
}
