/*
 * Tests blocked-number entries by exact, case-sensitive digest string equality; the kind byte
 * passed to the constructor is ignored.
 */
package unnamed;

import java.util.function.Predicate;

/**
 * Matches the blocked-number entries whose digest equals the given one.
 */
public final class EntryRemovalFilter implements Predicate<BlockedNumber> {
    public final String digest;

    public EntryRemovalFilter(String digest, byte kind) {
        this.digest = digest;
    }

    @Override
    public boolean test(BlockedNumber entry) {
        // entry.digest must be non-null, because equals is called on it.
        return entry.digest.equals(digest);
    }
}
