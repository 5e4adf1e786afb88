package unnamed;

import java.util.Collection;

public final class i2 {
    /** Adds every item to target; true if target changed. */
    public static boolean I(Collection target, Iterable items) {
        boolean changed = false;
        for (Object item : items) changed |= target.add(item);
        return changed;
    }
}
