/*
 * Runs one periodic ping, either for a frame connection (kind 0) or for a WebSocket connection
 * (any other kind). Each branch checks and updates the connection's ping counters while holding
 * the connection's monitor, then writes the ping after releasing it, so slow I/O never holds that
 * lock. A missed pong or a failed write tears the connection down instead of sending.
 */
package unnamed;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * kind selects the action and target is cast to match it. value is returned unchanged, except for
 * -1 on the protocol-error path.
 */
public final class PingTask implements Supplier {
    public final byte kind;
    public final Object target;
    public final long value;
    public PingTask(Object target, long value, byte kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public Object call() {
        switch (kind) {
            case 0 : {
                FrameConnection connection = (FrameConnection)target;
                long value = this.value;
                // Records the decision made under the lock, so that the close can happen after
                // leaving it.
                boolean degraded = false;
                // The window check and increment happen under the connection's lock. The ping is
                // written outside it.
                synchronized (connection) {
                    // If intervalPongsReceived has fallen below intervalPingsSent, the connection is
                    // closed with PROTOCOL_ERROR and no ping is sent.
                    if (connection.intervalPongsReceived < connection.intervalPingsSent) {
                        degraded = true;
                    } else {
                        // The ping is counted before it is sent, so the next run expects pongs to
                        // have caught up. For example, 3 sent and 3 received passes and sends a
                        // 4th, but 4 sent and 3 received closes the connection.
                        connection.intervalPingsSent++;
                    }
                }
                if (degraded) {
                    ErrorCode protocolError = ErrorCode.PROTOCOL_ERROR;
                    // Both the connection error code and the stream error code are PROTOCOL_ERROR,
                    // with no cause given.
                    connection.closeConnection(protocolError, protocolError, null);
                    return -1L;
                } else {
                    try {
                        connection.writer.writePing(1, 0, false);
                        return value;
                    } catch (IOException e) {
                        ErrorCode protocolError = ErrorCode.PROTOCOL_ERROR;
                        connection.closeConnection(protocolError, protocolError, e);
                        return value;
                    }
                }
            }
            default: { //Ping Connection
                WebSocketConnection connection = (WebSocketConnection)target;
                long value = this.value;

                // -1 means the previous ping was answered; any other value is the pingCount at
                // which a pong was missed.
                int failedIntervalCount = -1;

                FrameWriter writer;

                // Flags are read and updated under the connection's lock, and the frame is written
                // after releasing it.
                synchronized (connection) {
                    // If the connection is shut down or has no writer, nothing is sent and nothing
                    // is counted.
                    if (connection.shutdown) return value;

                    writer = connection.writer;
                    if (writer == null) return value;

                    // awaitingPong is set on every run, so finding it still set means it was not
                    // cleared since the last run. For example, pingCount 4 reports "after 3
                    // successful ping/pongs".
                    if (connection.awaitingPong) {
                        failedIntervalCount = connection.pingCount;
                    } else {
                        failedIntervalCount = -1;
                    }
                    // pingCount is increased on both the healthy and the failing path, before the
                    // result is acted on.
                    connection.pingCount++;
                    connection.awaitingPong = true;
                }

                if (failedIntervalCount != -1) {
                    // failed pong so lets kill it
                    SocketTimeoutException e = new SocketTimeoutException(
                            "sent ping but didn't receive pong within " + connection.pingIntervalMillis
                                    + "ms (after " + (failedIntervalCount - 1) + " successful ping/pongs)"
                    );

                    // When a pong was missed, no new ping is written; the socket is failed instead
                    // with a timeout that names the interval.
                    WebSocketConnection.failWebSocket(connection, e, 2);
                } else {
                    try {
                        // Opcode 9 is the WebSocket ping control frame in RFC 6455, sent here with
                        // an empty payload.
                        writer.writeFrame(9, ByteString.EMPTY);
                    } catch (IOException e) {
                        WebSocketConnection.failWebSocket(connection, e,2);
                    }
                }

                // Every WebSocket path returns value unchanged, failures included.
                return value;
            }
        }
    }
}
