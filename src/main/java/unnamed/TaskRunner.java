package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * kind picks the action and how target is cast, so the object passed in must match the kind.
 */
public final class TaskRunner implements Supplier {
    public final byte kind;
    public final Object target;

    public TaskRunner(Object obj, byte kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                // The supplier may throw SSLPeerUnverifiedException without declaring it.
                try {
                    return (List) ((Supplier) target).get();
                } catch (Exception e) {
                    if (e instanceof SSLPeerUnverifiedException) {
                        // A peer verification failure becomes an empty list; every other exception
                        // propagates.
                        return EmptyLists.EMPTY;
                    }
                    throw e;
                }
            case 1:
                return (List) target;
            case 2:
                FrameConnection Http2Connection = (FrameConnection) target;
                try {
                    // A ping write failure closes the connection with PROTOCOL_ERROR for both the
                    // connection and its streams.
                    Http2Connection.frameWriter.ping(2, 0, false);
                } catch (IOException e2) {
                    ErrorCode1 errorCode = ErrorCode1.PROTOCOL_ERROR;
                    Http2Connection.closeConnection(errorCode, errorCode, e2);
                }
                return Protocol.DONE;
            case 3:
                return new ConnectionWrapper((ConnectionHolder) target);
            case 4:
                Closeables.closeQuietly((FrameWriter) target);
                return Protocol.DONE;
            case 5:
                Closeables.closeQuietly((Closeable) ((PatternHolder) target).pattern);
                return Protocol.DONE;
            default:
                ((PingConnection) target).resource.release();
                return Protocol.DONE;
        }
    }
}
