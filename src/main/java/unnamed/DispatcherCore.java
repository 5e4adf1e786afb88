/*
 * Mutable back-navigation state: the list of handlers, the one holding the current input, and a
 * versioned state that starts Idle.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Back state: the active input, its direction (-1 is back), its handler and the Idle or InProgress
 * state.
 */
public final class DispatcherCore {
    public Object activeInput;
    public int direction;
    public BackHandler activeHandler;
    public final VersionedState state = new VersionedState(IdleState.INSTANCE);
    public final ArrayList<BackHandler> handlers = new ArrayList<>();

    // The handler added last takes the input.
    public BackHandler findHandler(int direction) {
        // The direction argument is not used. An empty list yields null, so the caller must cope
        // with there being no handler.
        return handlers.isEmpty() ? null : handlers.get(handlers.size() - 1);
    }
}
