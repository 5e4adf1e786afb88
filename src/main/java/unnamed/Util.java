package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Util {
    /** The index of c in [start, end), or end. */
    public static int indexOfChar(String text, char c, int start, int end) {
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == c) return i;
        }
        return end;
    }

    /** As indexOfChar; bit 4 of defaults means end is the text's length. */
    public static int indexOfCharWithDefaults(String text, char c, int start, int end, int defaults) {
        return indexOfChar(text, c, start, (defaults & 4) != 0 ? text.length() : end);
    }

    /** The first index in [start, end) that is not ASCII whitespace, or end. */
    public static int skipWhitespaceForward(int start, int end, String text) {
        for (int i = start; i < end; i++) {
            if (" \t\n\f\r".indexOf(text.charAt(i)) < 0) return i;
        }
        return end;
    }

    /** One past the last index in [start, end) that is not ASCII whitespace, or start. */
    public static int trimBackward(int start, int end, String text) {
        for (int i = end - 1; i >= start; i--) {
            if (" \t\n\f\r".indexOf(text.charAt(i)) < 0) return i + 1;
        }
        return start;
    }

    /** An unmodifiable copy of list. */
    public static List immutableList(List list) {
        return Collections.unmodifiableList(new ArrayList(list));
    }

    /** An unmodifiable list of a copy of items. */
    public static List immutableListOf(Object[] items) {
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}
