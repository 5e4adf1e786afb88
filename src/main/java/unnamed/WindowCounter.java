/*
 * Tracks a running total and an acknowledged count for one stream, adding to both under the
 * object's monitor. The checks keep both additions non-negative and acknowledged no greater than
 * total, and getUnacknowledged reports the difference.
 */
package unnamed;

public final class WindowCounter {
    public long total;
    public long acknowledged;
    public final int streamId;

    public WindowCounter(int streamId) {
        this.streamId = streamId;
    }

    public static void addCounts(
            WindowCounter self,
            long total,
            long acknowledged,
            int stateFlags) {
        // Flag bits 1 and 2 replace total and acknowledged with zero.
        long snapshotTotal = (stateFlags & 1) != 0 ? 0 : total;
        long snapshotAcknowledged = (stateFlags & 2) != 0 ? 0 : acknowledged;
        // The checks run under the same monitor that getUnacknowledged holds, so readers see both
        // fields updated together.
        synchronized (self) {
            if (snapshotTotal < 0) {
                throw new IllegalStateException("Check failed.");
            }
            if (snapshotAcknowledged < 0) {
                throw new IllegalStateException("Check failed.");
            }
            self.total += snapshotTotal;
            self.acknowledged += snapshotAcknowledged;
            if (self.acknowledged > self.total) {
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    /**
     * Example: total 100 and acknowledged 40 give 60.
     */
    public final synchronized long getUnacknowledged() {
        return total - acknowledged;
    }

    @Override
    public final String toString() {
        return "WindowCounter(streamId=" + streamId + ", total=" + total + ", acknowledged=" + acknowledged + ", unacknowledged=" + getUnacknowledged() + ")";
    }
}
