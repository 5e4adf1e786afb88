/*
 * Pairs a handler with the AddBackHandlerTask that BackInput.finish reaches when this handler is
 * found.
 */
package unnamed;

/**
 * A back handler added by an activity; owner.activity is the activity that handles back.
 */
public final class BackHandler {
    public final AddBackHandlerTask owner;

    public BackHandler(AddBackHandlerTask owner) {
        this.owner = owner;
    }
}
