/*
 * Holds one hour of plain and connect statistics: success and fail counts, bytes read and written,
 * and the request count and summed time from which TestCount derives averages. The constructor
 * moves a shifted share of the previous block's counters into the new block, and init zeroes every
 * field.
 */
package by.obredex.proxybattery;

import java.io.Serializable;

public class TestCountBlock implements Serializable {
    /**
     * Fixed at 0; changing it makes previously serialized blocks unreadable.
     */
    public static final long serialVersionUID = 0;
    public long start_time = 0;
    public long plain_success_count = 0;
    public long plain_fail_count = 0;
    public long connect_success_count = 0;
    public long connect_fail_count = 0;
    public long plain_bytes_read = 0;
    public long connect_bytes_read = 0;
    public long plain_bytes_write = 0;
    public long connect_bytes_write = 0;
    public long plain_request_count = 0;
    public long plain_request_time = 0;
    public long connect_request_count = 0;
    public long connect_request_time = 0;

    // Carries over a share of the previous block's counts, halved once per elapsed hour (1 to 10 times).
    public TestCountBlock(long time, TestCountBlock previous) {
        if (previous != null) {
            // Counts whole hours elapsed, clamped so that a gap under an hour, or a negative gap,
            // still shifts by 1 and a gap of ten hours or more shifts by 10. For example, 3 hours
            // with 100 plain successes gives 100 >> 3 = 12 here and leaves 88 in previous.
            int shift = (int) ((time - previous.start_time) / TestCount.HOUR);
            if (shift < 1) {
                shift = 1;
            } else if (shift > 10) {
                shift = 10;
            }
            // Each counter is split rather than copied, so previous plus this block still add up
            // to the old value and getTotal is unchanged by the split.
            this.plain_success_count = previous.plain_success_count >> shift;
            previous.plain_success_count -= this.plain_success_count;
            this.plain_fail_count = previous.plain_fail_count >> shift;
            previous.plain_fail_count -= this.plain_fail_count;
            this.connect_success_count = previous.connect_success_count >> shift;
            previous.connect_success_count -= this.connect_success_count;
            this.connect_fail_count = previous.connect_fail_count >> shift;
            previous.connect_fail_count -= this.connect_fail_count;
            this.plain_bytes_read = previous.plain_bytes_read >> shift;
            previous.plain_bytes_read -= this.plain_bytes_read;
            this.connect_bytes_read = previous.connect_bytes_read >> shift;
            previous.connect_bytes_read -= this.connect_bytes_read;
            this.plain_bytes_write = previous.plain_bytes_write >> shift;
            previous.plain_bytes_write -= this.plain_bytes_write;
            this.connect_bytes_write = previous.connect_bytes_write >> shift;
            previous.connect_bytes_write -= this.connect_bytes_write;
            // Request count and time are copied only when the shifted count stays above zero, so
            // an average carries forward only if at least one request survives the shift. previous
            // keeps its own request values.
            if (previous.plain_request_count >> shift > 0) {
                this.plain_request_count = previous.plain_request_count >> shift;
                this.plain_request_time = previous.plain_request_time >> shift;
            }
            if (previous.connect_request_count >> shift > 0) {
                this.connect_request_count = previous.connect_request_count >> shift;
                this.connect_request_time = previous.connect_request_time >> shift;
            }
        } else {
            // Fields already start at 0 and start_time is set right after, so this branch only
            // leaves a zeroed block.
            init();
        }
        this.start_time = time;
    }

    public long totalPlainCount() {
        return this.plain_success_count + this.plain_fail_count;
    }

    public long totalConnectCount() {
        return this.connect_success_count + this.connect_fail_count;
    }

    public void init() {
        this.start_time = 0L;
        this.plain_success_count = 0L;
        this.plain_fail_count = 0L;
        this.connect_success_count = 0L;
        this.connect_fail_count = 0L;
        this.plain_bytes_read = 0L;
        this.plain_bytes_write = 0L;
        this.connect_bytes_read = 0L;
        this.connect_bytes_write = 0L;
        this.plain_request_time = 0L;
        this.plain_request_count = 0L;
        this.connect_request_time = 0L;
        this.connect_request_count = 0L;
    }
}
