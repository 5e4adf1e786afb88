package unnamed;

/**
 * An event listener that reports nothing, plus the failed-check throwers e and m (argument) and j
 * (state).
 */
public final class l1 {
    public static void e(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void j(String message) {
        throw new IllegalStateException(message);
    }

    public static void m(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }
}
