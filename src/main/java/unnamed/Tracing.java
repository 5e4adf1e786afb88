/*
 * Guards trace calls on Android.
 */
package unnamed;

import android.os.Build;
import android.os.Trace;

public final class Tracing {
    public static boolean isEnabled() {
        // The SDK check comes first, so Trace.isEnabled, which needs API 29, is never called on
        // older devices.
        return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
    }

    // Section names longer than 127 characters are cut, as Trace allows no more.
    public static void beginSection(String name) {
        Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }
}
