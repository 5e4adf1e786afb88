/*
 * Holds timeout settings and measures nothing itself. Callers set a relative timeout and an
 * absolute deadline with the chainable setters, read them back, and call throwIfReached to check
 * interruption and the deadline. SocketTimeout builds its watchdog from these values.
 */
package unnamed;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A per-operation timeout plus an optional absolute deadline (System.nanoTime based). 0 means no
 * timeout.
 */
public class Timeout {
    private boolean hasDeadline;
    private long deadlineNanoTime;
    private long timeoutNanos;

    public Timeout timeout(long timeout, TimeUnit unit) {
        // Converted to nanoseconds at once; for example, 2 SECONDS stores 2,000,000,000.
        timeoutNanos = unit.toNanos(timeout);
        return this;
    }

    public long timeoutNanos() {
        return timeoutNanos;
    }

    public boolean hasDeadline() {
        return hasDeadline;
    }

    public long deadlineNanoTime() {
        // Callers must check hasDeadline first, or this throws.
        if (!hasDeadline) throw new IllegalStateException("No deadline");
        return deadlineNanoTime;
    }

    public Timeout deadlineNanoTime(long deadlineNanoTime) {
        hasDeadline = true;
        this.deadlineNanoTime = deadlineNanoTime;
        return this;
    }

    public Timeout clearTimeout() {
        timeoutNanos = 0L;
        return this;
    }

    public Timeout clearDeadline() {
        // deadlineNanoTime keeps its old value but is no longer returned.
        hasDeadline = false;
        return this;
    }

    /** Throws if the thread was interrupted or the deadline has passed. */
    public void throwIfReached() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("interrupted");
        // Subtracting before comparing keeps the order correct even if System.nanoTime wraps
        // around.
        if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0L) throw new InterruptedIOException("deadline reached");
    }
}
