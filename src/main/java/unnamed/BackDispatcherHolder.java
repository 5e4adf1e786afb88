/*
 * Holds the action run when no back handler exists, and a Lazy whose TaskRunner builds the back
 * input on first use; getBackDispatcher goes through that Lazy on every call.
 */
package unnamed;

public final class BackDispatcherHolder {
    public final FallbackBackAction fallbackAction;

    public final Lazy lazy;


    /**
     * The value lazy yields must be an ActivityBackInput, or this cast fails.
     */
    public final BackDispatcher getBackDispatcher() {
        return ((ActivityBackInput)this.lazy.getValue()).dispatcher;
    }


    public BackDispatcherHolder(FallbackBackAction fallbackAction) {
        this.fallbackAction = fallbackAction;
        lazy = new Lazy(new TaskRunner(this, (byte)3));
    }


}
