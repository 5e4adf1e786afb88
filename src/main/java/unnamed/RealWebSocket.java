/*
 * Sets the shared fields of a WebSocket connection and links the listener back to this socket. It
 * then makes the handshake key by Base64-encoding 16 bytes from the given Random, so the key
 * depends entirely on that Random.
 */
package unnamed;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A WebSocket the app opens; key is its Sec-WebSocket-Key and call the call that upgrades it.
 */
public final class RealWebSocket extends WebSocketConnection {
    // Protocols a WebSocket connection may use.
    public static final List ONLY_HTTP1 = Collections.singletonList(Protocol.HTTP_1_1);
    public final String key;
    public RealCall call;

    public RealWebSocket(TaskRunner taskRunner, Request request, SocketListenerAdapter listener, Random random,
            long pingIntervalMillis, long minimumDeflateSize, long closeTimeoutMillis) {
        this.taskRunner = taskRunner;
        this.holder = listener;
        // The listener keeps a back-reference, so its callbacks can reach this socket.
        listener.socket = this;
        this.random = random;
        this.pingIntervalMillis = pingIntervalMillis;
        this.minimumDeflateSize = minimumDeflateSize;
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // 16 bytes encode to 24 Base64 characters, the form RFC 6455 requires for
        // Sec-WebSocket-Key.
        key = Base64.getEncoder().encodeToString(nonce);
    }
}
