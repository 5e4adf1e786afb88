package unnamed;

public abstract class StringHelpers extends StringFunctions {
    /**
     * Returns true if this string ends with the specified [suffix].
     */
    public static boolean endsWithString(String self, String suffix) {
        return self.endsWith(suffix);
    }

    /**
     * A null first argument gives false, even when both arguments are null.
     */
    public static boolean equalsIgnoreCaseNullSafe(String thisNullable, String anotherNullable) {
        if (thisNullable == null) return false;
        return thisNullable.equalsIgnoreCase(anotherNullable);
    }

    /**
     * Returns `true` if two char sequences are content-equal in the specified range.
     */
    public static boolean regionMatchesAt(
            String self,
            int thisOffset,
            String other,
            int otherOffset,
            int length,
            boolean ignoreCase) {
        if (!ignoreCase) {
            return self.regionMatches(thisOffset, other, otherOffset, length);
        } else {
            return self.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
        }
    }

    /**
     * Returns a new string with all occurrences of [oldValue] substring replaced with the [newValue] string.
     * Ignores any occurrences of [oldValue] that overlap with previous matches.
     *
     * @param oldValue the substring to be replaced in this string.
     * @param newValue the new substring to replace [oldValue].
     */
    public static String replaceAllOccurrences(String self, String oldValue, String newValue) {
        int startIndex = 0;
        int occurrenceIndex = StringSearch.indexOf(self, oldValue, startIndex, false);
        if (occurrenceIndex < 0) return self;
        // A step of at least 1 stops an empty oldValue from matching the same index forever.
        int searchStep = Math.max(oldValue.length(), 1);
        // Sized for a single replacement; the builder grows as needed. For example, lengths 10, 2
        // and 5 give 13. A negative size only comes from int overflow.
        int maxOccurrences = self.length() - oldValue.length() + newValue.length();
        if (maxOccurrences < 0) throw new OutOfMemoryError();
        StringBuilder self1 = new StringBuilder(maxOccurrences);
        do {
            self1 = self1.append(self, startIndex, occurrenceIndex).append(newValue);
            // Searching resumes after the whole match, so "aaa" with "aa" replaced by "b" gives
            // "ba".
            startIndex = occurrenceIndex + oldValue.length();
        } while (occurrenceIndex < self.length()
                && (occurrenceIndex = StringSearch.indexOf(
                self, oldValue, occurrenceIndex + searchStep, false)) > 0);
        return self1.append(self, startIndex, self.length()).toString();
    }

    public static boolean startsWithAt(
            String self,
            String prefix,
            int startIndex,
            boolean ignoreCase) {
        if (!ignoreCase) {
            return self.startsWith(prefix, startIndex);
        } else {
            // String.startsWith has no ignore-case form, so region matching is used instead.
            return regionMatchesAt(self, startIndex, prefix, 0, prefix.length(), ignoreCase);
        }
    }

    public static boolean startsWithPrefix(
            String self,
            String prefix,
            boolean ignoreCase) {
        if (!ignoreCase) {
            return self.startsWith(prefix);
        } else {
            return regionMatchesAt(self, 0, prefix, 0, prefix.length(), ignoreCase);
        }
    }

    /**
     * Custom logic for parsing an [Int] value from an all-digits [String].
     * Returns `null` if the string is not a valid representation of a number.
     */
    public static Integer parseIntOrNull(String self) {
        ValueEquality.checkRadix(10);

        int length = self.length();
        if (length == 0) return null;

        int index = 0;
        boolean isNegative = false;
        // Digits accumulate as a negative number, because Integer.MIN_VALUE has no positive
        // counterpart. "-2147483648" parses, but "2147483648" gives null.
        int limit = -Integer.MAX_VALUE;

        char firstChar = self.charAt(0);
        if (ConsentStore.compareChars(firstChar, '0') < 0) {
            // A lone "+" or "-" is not a number.
            if (length == 1) return null;

            index = 1;
            if (firstChar == '-') {
                isNegative = true;
                limit = Integer.MIN_VALUE;
            } else if (firstChar == '+') {
                isNegative = false;
                limit = -Integer.MAX_VALUE;
            } else return null;
        }
        // Start from the bound for the largest radix and tighten it on demand.
        int separator = -59652323;
        int result = 0;
        while (index < length) {
            // Character.digit also accepts non-ASCII decimal digits.
            int digit = Character.digit((int) self.charAt(index++), 10);
            if (digit < 0) return null;
            if (result < separator) {
                if (separator == -59652323) {
                    // Once result drops below the first threshold, it is narrowed to limit / 10,
                    // which is -214748364 for a positive number. A result below that would
                    // overflow when multiplied by 10.
                    separator = limit / 10;
                    if (result < separator) return null;
                } else return null;
            }
            result *= 10;
            // Equivalent to result - digit < limit, written so it cannot overflow.
            if (result < limit + digit) return null;
            result -= digit;
        }
        return isNegative ? result : -result;
    }
}
