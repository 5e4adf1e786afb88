/*
 * Gives each thread its own instance, chosen by a mode byte, of a SimpleDateFormat or Random.
 * These objects are not thread-safe, so threads never share one.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public final class PerThreadFormatter extends ThreadLocal {

    public final byte mode;

    public PerThreadFormatter(byte mode) {
        this.mode = mode;
    }

    // Mode 0 yields a strict HTTP date format, any other mode a Random.
    @Override
    public final Object initialValue() {
        switch (mode) {
            case 0:
                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                // Non-lenient parsing rejects out-of-range fields, such as day 32, instead of
                // rolling them into the next month.
                format.setLenient(false);
                format.setTimeZone(Util.UTC);
                return format;

            default:
                return new Random();
        }
    }
}
