/*
 * Wraps the holder's default back handler in a new BackDispatcher and stores that dispatcher both
 * in its own field and in the inherited holder field.
 */
package unnamed;

/**
 * The back input of a BackDispatcherHolder, added to its own dispatcher.
 */
public final class ActivityBackInput extends BackInput {
    public final BackDispatcher dispatcher;

    public ActivityBackInput(BackDispatcherHolder holder) {
        dispatcher = new BackDispatcher(new DefaultBackHandler(holder));
        this.holder = dispatcher;
    }
}
