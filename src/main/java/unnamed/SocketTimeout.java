/*
 * enter schedules a task on one shared daemon Timer for the shorter of the timeout and the time
 * left to the deadline. exit cancels that task and reports whether it fired. Calls must pair,
 * enter before the blocking I/O and exit after it. When exit returns true, newTimeoutException
 * builds the SocketTimeoutException to throw, keeping the I/O error as its cause.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.TimerTask;

/**
 * While entered, a watchdog closes the socket once the timeout or deadline passes, which unblocks
 * the pending read or write.
 */
public final class SocketTimeout extends Timeout {
    private static final java.util.Timer WATCHDOG = new java.util.Timer("Okio Watchdog", true);
    public final Socket socket;
    private TimerTask task;
    /**
     * volatile because the watchdog thread writes it while the I/O thread reads it in exit.
     */
    private volatile boolean timedOut;

    public SocketTimeout(Socket socket) {
        this.socket = socket;
    }

    public void enter() {
        timedOut = false;
        long nanos = timeoutNanos();
        if (hasDeadline()) {
            long untilDeadline = deadlineNanoTime() - System.nanoTime();
            // Example: a 5 s timeout with 2 s left to the deadline schedules 2 s; no timeout with
            // 3 s left schedules 3 s.
            nanos = nanos == 0L ? untilDeadline : Math.min(nanos, untilDeadline);
        } else if (nanos == 0L) {
            // With neither a timeout nor a deadline, nothing is scheduled and exit reports false.
            return;
        }
        task = new TimerTask() {
            @Override
            public void run() {
                timedOut = true;
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        };
        // A deadline that has already passed gives a negative delay, which is clamped to 0 so the
        // socket closes at once; the division truncates to whole milliseconds.
        WATCHDOG.schedule(task, Math.max(0L, nanos / 1000000L));
    }

    /** Returns true if the timeout fired while entered. */
    public boolean exit() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        return timedOut;
    }

    public IOException newTimeoutException(IOException cause) {
        SocketTimeoutException e = new SocketTimeoutException("timeout");
        if (cause != null) e.initCause(cause);
        return e;
    }
}
