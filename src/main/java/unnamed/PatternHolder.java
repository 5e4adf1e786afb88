/*
 * Wraps a pattern object that kind 1 sets to a compiled regex. matchAt runs that regex on a string
 * from a given index and wraps a hit in an SmsState holding the matcher and the string. With kind
 * 0 the public pattern field stays null unless set from outside, and toString prints it through
 * String.valueOf.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {
    public Object pattern;

    public final byte kind;

    public PatternHolder() {
        this.kind = 0;
    }

    public PatternHolder(String str) {
        this.kind = 1;
        this.pattern = Pattern.compile(str);
    }

    // Matches the pattern starting exactly at index i, or returns null.
    public final SmsState matchAt(int i, String str) {
        // Transparent bounds let lookarounds see text before i, and non-anchoring bounds stop ^
        // from matching at i. lookingAt then needs a match starting at i but not reaching the end.
        // Example: pattern ab on xxab matches at 2, not at 1.
        Matcher matcher = ((Pattern) this.pattern).matcher(str).useAnchoringBounds(false).useTransparentBounds(true)
                .region(i, str.length());
        if (matcher.lookingAt()) {
            return new SmsState(matcher, str);
        }
        return null;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf(this.pattern);
            default:
                return ((Pattern) this.pattern).toString();
        }
    }
}
