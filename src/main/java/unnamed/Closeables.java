/*
 * Closes a resource while discarding checked close failures, so ConnectPlan.cancel can drop a
 * socket without an IOException stopping it.
 */
package unnamed;

import java.io.Closeable;

public final class Closeables {
    /** Closes, ignoring checked exceptions; runtime exceptions still propagate. */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ignored) {
        }
    }
}
