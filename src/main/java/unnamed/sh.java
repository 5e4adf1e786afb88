package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class sh {
    /** An unmodifiable copy of list. */
    public static List j(List list) {
        return Collections.unmodifiableList(new ArrayList(list));
    }

    /** An unmodifiable list of a copy of items. */
    public static List k(Object[] items) {
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}
