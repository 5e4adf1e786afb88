/*
 * Attaches one throwable to another as suppressed, skipping self-suppression, which
 * Throwable.addSuppressed rejects with an exception.
 */
package unnamed;

public final class Exceptions {
    public static void addSuppressed(Throwable exception, Throwable suppressed) {
        if (exception != suppressed) exception.addSuppressed(suppressed);
    }
}
