/*
 * Thin static wrappers over String's search methods.
 */
package unnamed;

/**
 * String search helpers. The int after startIndex in the char forms is the mask of defaulted
 * arguments; only ignoreCase is ever defaulted there, so it is always a case-sensitive search.
 */
public final class StringSearch {
    public static boolean contains(String text, String other) {
        return text.contains(other);
    }

    public static int indexOf(String text, String other, int startIndex, boolean ignoreCase) {
        if (!ignoreCase) return text.indexOf(other, startIndex);
        // Each start from max(startIndex, 0) is tried while other still fits. Example: "Hello" and
        // "LL" from 0 tries i = 0 to 3 and returns 2. If other is longer than text, no start is
        // tried and -1 is returned.
        for (int i = Math.max(startIndex, 0); i <= text.length() - other.length(); i++) {
            if (text.regionMatches(true, i, other, 0, other.length())) return i;
        }
        return -1;
    }

    public static int indexOf(String text, char c, int startIndex, int defaults) {
        return text.indexOf(c, startIndex);
    }

    public static int lastIndexOf(String text, char c, int startIndex, int defaults) {
        return text.lastIndexOf(c, startIndex);
    }
}
