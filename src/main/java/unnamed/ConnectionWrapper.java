package unnamed;

/**
 * The back input of a ConnectionHolder, added to its own dispatcher.
 */
public final class ConnectionWrapper extends DispatchedCall {
    public final BackDispatcher connection;

    public ConnectionWrapper(ConnectionHolder holder) {
        connection = new BackDispatcher(new DefaultBackHandler(holder));
        this.holder = connection;
    }
}
