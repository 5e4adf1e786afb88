/*
 * Trims with a wider whitespace test than String.trim.
 */
package unnamed;

public final class TextUtil {
    /** Drops leading and trailing whitespace, including Unicode space separators. */
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) start++;
        while (end > start && isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    private static boolean isWhitespace(char c) {
        // isSpaceChar adds the no-break spaces, which Character.isWhitespace leaves out.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
