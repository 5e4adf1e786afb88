/*
 * Helpers that throw IllegalArgumentException or IllegalStateException with a message, or log a
 * warning under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class AppLog {

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        Log.w("Somssi", message);
    }
}
