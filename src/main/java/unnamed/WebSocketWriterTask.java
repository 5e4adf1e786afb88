/*
 * A Task named after its connection that, each time it runs, sends whatever the connection has
 * queued through runWriter and returns -1.
 */
package unnamed;

/** The WebSocket writer task: sends what is queued on the connection. */
public final class WebSocketWriterTask extends Task {
    public final WebSocketConnection connection;

    public WebSocketWriterTask(WebSocketConnection connection) {
        super(connection.name + " writer", true);
        this.connection = connection;
    }

    @Override
    public long runOnce() {
        connection.runWriter();
        return -1L;
    }
}
