/*
 * Runs a dispatched observer immediately on the calling thread and keeps no state.
 */
package unnamed;

/**
 * Lifecycle of an activity: an observer dispatched from onCreate runs at once.
 */
public final class Lifecycle {
    public void dispatch(Runnable observer) {
        observer.run();
    }
}
