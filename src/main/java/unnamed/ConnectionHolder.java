package unnamed;

public final class ConnectionHolder {
    public final ClientSettings client;

    public final Lazy lazy;


    /**
     * The value lazy yields must be a ConnectionWrapper, or this cast fails.
     */
    public final BackDispatcher getConnection() {
        return ((ConnectionWrapper)this.lazy.getValue()).connection;
    }


    public ConnectionHolder(ClientSettings client) {
        this.client = client;
        lazy = new Lazy(new TaskRunner(this, (byte)3));
    }


}
