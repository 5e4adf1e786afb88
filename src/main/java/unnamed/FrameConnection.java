package unnamed;

import java.io.IOException;

/**
 * An HTTP/2 connection's ping state: allowedWindow counts interval pings sent, sentWindow the pongs
 * received for them.
 */
public final class FrameConnection {
    public final FrameWriter writer;
    public long sentWindow;
    public long allowedWindow;
    public boolean isShutdown;

    public FrameConnection(FrameWriter writer) {
        this.writer = writer;
    }

    /** Shuts the connection down once and closes its writer. */
    public void closeConnection(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        synchronized (this) {
            if (isShutdown) return;
            isShutdown = true;
        }
        Closeables.closeQuietly(writer);
    }
}
