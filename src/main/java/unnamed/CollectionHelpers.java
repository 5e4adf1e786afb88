package unnamed;

import java.util.Collection;

public final class CollectionHelpers {
    /** The size of a collection, or 10 for any other iterable. */
    public static int collectionSizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
