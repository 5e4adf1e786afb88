/*
 * Presents the Matcher held in result.primary as a read-only list of group strings.
 */
package unnamed;

import java.util.AbstractList;
import java.util.regex.Matcher;

/**
 * The groups of a match result: index 0 is the whole match; an unmatched group is null.
 */
public final class MatchGroupList extends AbstractList<String> {
    public final SmsState result;

    public MatchGroupList(SmsState result) {
        this.result = result;
    }

    @Override
    public String get(int index) {
        return ((Matcher) result.primary).group(index);
    }

    @Override
    public int size() {
        // groupCount excludes group 0, so a pattern with two groups gives a size of 3.
        return ((Matcher) result.primary).groupCount() + 1;
    }
}
