/*
 * Holds a WebSocket's state and pushes queued text messages to an okhttp3 WebSocket. Messages wait
 * in queue, with queueSize counting their bytes, until socket is set; runWriter, also run by
 * WebSocketWriterTask, then drains them in order. close drains the queue before starting the
 * closing handshake. failWebSocket marks the connection failed once, cancels the socket and
 * reports to holder. runWriter and close synchronize on the connection, and failWebSocket checks
 * its flag under the same lock.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Random;

/**
 * A WebSocket's state. Queued text messages go out through socket, the okhttp3 WebSocket that does
 * the framing, pings and closing handshake; the frame fields serve the upgrade code in
 * SmsConversationStore.
 */
public class WebSocketConnection {
    public okhttp3.WebSocket socket;
    public SocketListenerAdapter holder;
    public final ArrayDeque<Object> queue = new ArrayDeque<>();
    public long queueSize;
    public boolean failed;
    public boolean enqueuedClose;
    public String name;
    public Random random;
    public long pingIntervalMillis;
    public long minimumDeflateSize;
    public TaskRunner taskRunner;
    public NegotiatedExtensions extensions;
    public SmsState streams;
    public FrameWriter writer;
    public FrameReader reader;
    public WebSocketWriterTask loop;
    public WebSocketConnection resource;
    public int pingCount;
    public boolean awaitingPong;
    public boolean shutdown;
    public int receivedStatus = -1;

    // Hands every queued message to the socket, once there is one.
    public synchronized void runWriter() {
        // While socket is null, messages stay queued for a later call.
        while (socket != null && !queue.isEmpty()) {
            QueuedMessage message = (QueuedMessage) queue.poll();
            // Keeps queueSize equal to the bytes still waiting in the queue.
            queueSize -= message.data.data.length;
            socket.send(new String(message.data.data, StandardCharsets.UTF_8));
        }
    }

    // Starts the closing handshake after what is queued; false if the socket already failed or
    // is closing.
    public synchronized boolean close(int code, String reason) {
        if (failed || enqueuedClose) return false;
        // The close is marked first, so any later close returns false.
        enqueuedClose = true;
        runWriter();
        // socket must be non-null here, since runWriter does not set it.
        return socket.close(code, reason);
    }

    public static void failWebSocket(WebSocketConnection connection, Exception e, int mask) {
        synchronized (connection) {
            // Only the first failure goes on; cancelling and notifying happen outside the lock.
            if (connection.failed) return;
            connection.failed = true;
        }
        if (connection.socket != null) connection.socket.cancel();
        connection.holder.onFailure(connection.socket, e, null);
    }

    // The upgrade must be answered with 101 Switching Protocols.
    public RealConnection readResponse(Response response) throws IOException {
        if (response.code != 101) {
            throw new ProtocolException("Expected HTTP 101 response but was '" + response.code + "'");
        }
        return response.connection;
    }

    public void release() {
        Closeables.closeQuietly(reader);
    }
}
