/*
 * Stores headers as a flat array with names in even slots and values in odd slots, kept in the
 * order given.
 */
package unnamed;

/**
 * Header lines as a flat array of names and values in pairs; NONE is the empty set.
 */
public class Headers {
    public static final Headers NONE = new Headers(new String[0]);
    public final String[] namesAndValues;

    public Headers(String[] namesAndValues) {
        this.namesAndValues = namesAndValues;
    }

    // The last value under this name, compared without case, or null.
    public String get(String name) {
        // Scans the pairs from the end, so the last match wins; with two Accept lines, the second
        // one is returned.
        for (int i = namesAndValues.length - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase(namesAndValues[i])) return namesAndValues[i + 1];
        }
        return null;
    }

    public int size() {
        // Integer division means a lone trailing name in an odd-length array is not counted.
        return namesAndValues.length / 2;
    }
}
