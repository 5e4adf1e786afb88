/*
 * A raw, mutable HashMap that callers fill and read directly.
 */
package unnamed;

import java.util.HashMap;

/**
 * Saved-state entries of an activity by key.
 */
public final class StateContainer {
    public final HashMap entries = new HashMap();
}
