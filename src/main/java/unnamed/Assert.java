/*
 * Lets a check fail with a single call. The index helpers build their message by plain
 * concatenation: checkEndIndex("end ", 9, " > ", 5) gives "end 9 > 5". Every method throws, so
 * code after a call never runs.
 */
package unnamed;

import java.io.IOException;

/**
 * Throwers for failed checks. Each one throws; none returns normally.
 */
public final class Assert {
    public static void checkBeginIndex(String message, int index, String suffix) {
        throw new IllegalArgumentException(message + index + suffix);
    }

    public static void checkEndIndex(String message, int index, String separator, int length) {
        throw new IllegalArgumentException(message + index + separator + length);
    }

    public static void requireFailed(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void requireFailed(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    /** Throws an IOException although callers declare none. */
    public static void ioError(String message) {
        // sneakyThrow returns RuntimeException, so this line can use throw and the compiler sees
        // the method end here, even though the call throws first.
        throw sneakyThrow(new IOException(message));
    }

    public static void reportUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    /** The caller declares IOException and reports it to the user. */
    public static void warn(String message) throws IOException {
        throw new IOException(message);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
