/*
 * Small collection utilities: a size estimate that falls back to 10 when the iterable is not a
 * Collection, and an addAll that accepts any iterable.
 */
package unnamed;

import java.util.Collection;

public final class CollectionHelpers {
    /** The size of a collection, or 10 for any other iterable. */
    public static int collectionSizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }

    /** Adds every item to target; true if target changed. */
    public static boolean addAll(Collection target, Iterable items) {
        boolean changed = false;
        // The |= keeps changed true once any add returns true; with a Set target, adding only
        // duplicates leaves it false.
        for (Object item : items) changed |= target.add(item);
        return changed;
    }
}
