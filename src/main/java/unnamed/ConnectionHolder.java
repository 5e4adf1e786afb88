package unnamed;

public final class ConnectionHolder {
    public final ClientSettings client;

    public final LazyValue lazy;


    /**
     * The value lazy yields must be a ConnectionWrapper, or this cast fails.
     */
    public final BackDispatcher getConnection() {
        return ((ConnectionWrapper)this.lazy.get()).connection;
    }


    public ConnectionHolder(ClientSettings client) {
        this.client = client;
        lazy = new LazyValue(new ValueFactory(this, (byte)3));
    }


}
