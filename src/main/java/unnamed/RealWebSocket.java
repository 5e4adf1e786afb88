package unnamed;

import java.net.ProtocolException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A WebSocket the app opens; g is its Sec-WebSocket-Key and h the call that upgrades it.
 */
public final class RealWebSocket extends PingConnection {
    // Protocols a WebSocket connection may use.
    public static final List x = Collections.singletonList(Protocol.HTTP_1_1);
    public final String g;
    public CloseableResource h;

    public RealWebSocket(TaskRunner taskRunner, Request request, SocketListenerAdapter listener, Random random,
            long pingIntervalMillis, long minimumDeflateSize, long closeTimeoutMillis) {
        this.taskRunner = taskRunner;
        this.holder = listener;
        listener.socket = this;
        this.random = random;
        this.pingIntervalMillis = pingIntervalMillis;
        this.compression = minimumDeflateSize;
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        g = Base64.getEncoder().encodeToString(nonce);
    }

    public boolean b(int code, String reason) {
        return close(code, reason);
    }

    public static void c(RealWebSocket socket, ProtocolException e, int mask) {
        failWebSocket(socket, e, mask);
    }
}
