/*
 * Forwards each okhttp3 WebSocket callback to the ResponseContext. It passes the wrapper held in
 * the socket field instead of okhttp3's socket and wraps okhttp3 responses in Response.
 */
package unnamed;

/**
 * Passes okhttp3's WebSocket events to the app's listener, naming the app's socket.
 */
public final class SocketListenerAdapter extends okhttp3.WebSocketListener {
    public final ResponseContext callback;
    /**
     * Must be assigned before the first event: every callback passes it on, and onFailure
     * dereferences it.
     */
    public RealWebSocket socket;

    public SocketListenerAdapter(ResponseContext callback) {
        this.callback = callback;
    }

    @Override
    public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
        callback.onOpen(socket, new Response(response));
    }

    @Override
    public void onMessage(okhttp3.WebSocket webSocket, String text) {
        callback.onMessage(socket, text);
    }

    @Override
    public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
        callback.onClosing(socket, code, reason);
    }

    @Override
    public void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
        // The flag is set before the callback runs, so the callback already sees the socket as
        // failed; a null response is passed on as null.
        socket.failed = true;
        callback.onFailure(socket, t, response == null ? null : new Response(response));
    }
}
