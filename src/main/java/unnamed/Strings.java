/*
 * Static helpers with no shared state, used by header, hex-parsing and settings code.
 */
package unnamed;

import java.util.Locale;

public final class Strings {
    public static String headerName(Headers headers, int index) {
        // namesAndValues interleaves the pairs, so header i has its name at 2i and its value at
        // 2i+1; for example, index 1 reads slots 2 and 3.
        return headers.namesAndValues[index * 2];
    }

    public static String headerValue(Headers headers, int index) {
        return headers.namesAndValues[index * 2 + 1];
    }

    public static int hexDigit(char c) {
        // Example: 'b' gives 11 and 'F' gives 15; any character outside 0-9, a-f and A-F throws.
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** Minutes after midnight as 24-hour "HH:mm", e.g. 545 gives "09:05". */
    public static String formatTime(int minuteOfDay) {
        // Hours are not wrapped at 24, so 1500 gives "25:00".
        return String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    /** Only a seller message with text can be forwarded by SMS. */
    public static boolean canResolve(String kind, String body) {
        return "seller".equals(kind) && body != null && !body.trim().isEmpty();
    }
}
