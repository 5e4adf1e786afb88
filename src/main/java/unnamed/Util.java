/*
 * Static helpers for checking durations, draining a body under a temporary deadline, scanning
 * index ranges of a string, and making unmodifiable list copies. They share no state apart from
 * the two constants.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class Util {
    public static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    public static final String namePrefix = "OkHttp";

    /** The duration in milliseconds as an int; a nonzero duration may not round to 0. */
    public static int checkDuration(String name, long duration, TimeUnit unit) {
        // A negative duration throws IllegalStateException, while the size checks below throw
        // IllegalArgumentException.
        if (duration < 0L) throw new IllegalStateException(name + " < 0");
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
        // Example: 500 MICROSECONDS converts to 0 ms and is rejected, while a duration of 0 in any
        // unit returns 0.
        if (millis == 0L && duration > 0L) throw new IllegalArgumentException(name + " too small.");
        return (int) millis;
    }

    /**
     * Reads source to its end within timeoutMillis so the connection can be reused. False if that
     * failed or timed out. The source's own deadline is restored afterwards.
     */
    public static boolean discard(RawSource source, int timeoutMillis) {
        Timeout timeout = source.timeout();
        long now = System.nanoTime();
        boolean hadDeadline = timeout.hasDeadline();
        // The time left on the existing deadline, or Long.MAX_VALUE when there is none.
        long original = hadDeadline ? timeout.deadlineNanoTime() - now : Long.MAX_VALUE;
        // The temporary deadline is whichever comes sooner; for example, a 100 ms timeout with 40
        // ms left on the deadline keeps 40 ms.
        timeout.deadlineNanoTime(now + Math.min(original, TimeUnit.MILLISECONDS.toNanos(timeoutMillis)));
        try {
            // Each read uses a new Buffer, so the discarded bytes do not pile up.
            while (source.read(8192L, new Buffer()) != -1L) {
            }
            return true;
        } catch (Exception e) {
            if (e instanceof IOException) return false;
            throw e;
        } finally {
            // Restored relative to the same now, so now + original gives back exactly the old
            // absolute deadline.
            if (hadDeadline) timeout.deadlineNanoTime(now + original);
            else timeout.clearDeadline();
        }
    }

    /** The index of c in [start, end), or end. */
    public static int indexOfChar(String text, char c, int start, int end) {
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == c) return i;
        }
        return end;
    }

    /** As indexOfChar; bit 4 of defaults means end is the text's length. */
    public static int indexOfCharWithDefaults(String text, char c, int start, int end, int defaults) {
        // Example: defaults 4 scans to the end of text whatever end is passed.
        return indexOfChar(text, c, start, (defaults & 4) != 0 ? text.length() : end);
    }

    /** The first index in [start, end) that is not ASCII whitespace, or end. */
    public static int skipWhitespaceForward(int start, int end, String text) {
        for (int i = start; i < end; i++) {
            // Only space, tab, newline, form feed and carriage return count as whitespace here.
            if (" \t\n\f\r".indexOf(text.charAt(i)) < 0) return i;
        }
        return end;
    }

    /** One past the last index in [start, end) that is not ASCII whitespace, or start. */
    public static int trimBackward(int start, int end, String text) {
        for (int i = end - 1; i >= start; i--) {
            // Example: "a b  " with start 0 and end 5 skips indices 4 and 3 and returns 3.
            if (" \t\n\f\r".indexOf(text.charAt(i)) < 0) return i + 1;
        }
        return start;
    }

    /** An unmodifiable copy of list. */
    public static List immutableList(List list) {
        // Copying first means later changes to list do not show in the result.
        return Collections.unmodifiableList(new ArrayList(list));
    }

    /** An unmodifiable list of a copy of items. */
    public static List immutableListOf(Object[] items) {
        // Cloning first keeps later writes to items out of the result, since Arrays.asList alone
        // is backed by the array it is given.
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}
