/*
 * Holds an HTTP/2 connection's writer, its ping counters and a shutdown flag. FrameReader
 * increments intervalPongsReceived while holding this object's lock. closeConnection uses the same
 * lock, so only the first caller gets past the flag check.
 */
package unnamed;

import java.io.IOException;

/**
 * An HTTP/2 connection's ping state: intervalPingsSent counts interval pings sent,
 * intervalPongsReceived the pongs received for them.
 */
public final class FrameConnection {
    public final FrameWriter writer;
    public long intervalPongsReceived;
    public long intervalPingsSent;
    public boolean isShutdown;

    public FrameConnection(FrameWriter writer) {
        this.writer = writer;
    }

    /** Shuts the connection down once and closes its writer. */
    public void closeConnection(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        synchronized (this) {
            // Later calls return here, so the writer is closed at most once.
            if (isShutdown) return;
            isShutdown = true;
        }
        // The close happens after the lock is released, so threads waiting on this object are not
        // held up by it.
        Closeables.closeQuietly(writer);
    }
}
