package unnamed;

/**
 * A back handler added by an activity; owner.activity is the activity that handles back.
 */
public final class BackHandler {
    public final ConnectionTask owner;

    public BackHandler(ConnectionTask owner) {
        this.owner = owner;
    }
}
