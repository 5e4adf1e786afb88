/*
 * Static, stateless helpers: null-safe equality, bounds and radix checks that throw on bad input,
 * a rounding duration formatter, a FINE-level task log line, an integer percentage, and a
 * pass-through to ConsentStore's SMS consent flag.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Equality, range and formatting helpers, plus the app's upload percentage and consent check.
 */
public final class ValueEquality {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Throws ArrayIndexOutOfBoundsException unless offset and byteCount lie within size. */
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // ORing offset and byteCount gives a negative result if either is negative, so one test
        // covers both. The check size - offset < byteCount avoids the overflow that offset +
        // byteCount could hit. Example: size 10, offset 4, byteCount 7 gives 6 < 7 and throws.
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static int checkRadix(int radix) {
        if (radix < 2 || radix > 36) throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        return radix;
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /** Six columns wide, e.g. "  12 ms". */
    public static String formatNanos(long nanos) {
        // Each threshold sits half a unit below the next, so rounding never prints 1000: 999_499
        // ns prints 999 µs and 999_500 ns prints 1 ms.
        String s = nanos < 999_500L ? (nanos + 500L) / 1_000L + " µs"
                : nanos < 999_500_000L ? (nanos + 500_000L) / 1_000_000L + " ms"
                : (nanos + 500_000_000L) / 1_000_000_000L + " s ";
        return String.format("%6s", s);
    }

    public static void logEvent(Logger logger, Task task, TaskQueue queue, String message) {
        logger.fine(queue + " " + String.format("%-22s", message) + ": " + task.taskName);
    }

    public static int percent(long done, long total) {
        // Integer division truncates, so 1 of 3 gives 33; a total of 0 throws ArithmeticException.
        return (int) (done * 100L / total);
    }

    public static boolean hasSmsConsent(Context activity) {
        return ConsentStore.isGranted(activity);
    }
}
