/*
 * Routes header checks and conversions through okhttp3.Headers. The check methods build a
 * throwaway one-header object only for its validation and discard it. newBuilder and of convert
 * between the flat name/value array and okhttp3 Headers, keeping the pair order.
 */
package unnamed;

/**
 * Header checks and conversions, done by okhttp3's Headers.
 */
public final class HeaderUtil {
    // Throws IllegalArgumentException for an empty name or one with a disallowed character.
    public static void checkName(String name) {
        okhttp3.Headers.of(name, "");
    }

    // Throws IllegalArgumentException for a value with a disallowed character.
    public static void checkValue(String value, String name) {
        okhttp3.Headers.of(name, value);
    }

    public static okhttp3.Headers.Builder newBuilder(Headers headers) {
        return okhttp3.Headers.of(headers.namesAndValues).newBuilder();
    }

    public static Headers of(okhttp3.Headers headers) {
        // Each header needs two slots: header i fills slots 2i and 2i+1, so three headers need
        // six.
        String[] namesAndValues = new String[headers.size() * 2];
        for (int i = 0; i < headers.size(); i++) {
            namesAndValues[i * 2] = headers.name(i);
            namesAndValues[i * 2 + 1] = headers.value(i);
        }
        return new Headers(namesAndValues);
    }
}
