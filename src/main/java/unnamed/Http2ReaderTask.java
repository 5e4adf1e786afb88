/*
 * Runs the read loop of one frame connection, passing itself to the reader as the frame handler.
 * When reading ends, it closes the connection with error codes chosen by how reading ended. It
 * returns Protocol.DONE once the reader is closed.
 */
package unnamed;

import java.io.IOException;

public final class Http2ReaderTask implements Supplier {

    public final FrameConnection connection;

    public final FrameReader reader;

    public Http2ReaderTask(FrameConnection http2Connection, FrameReader http2Reader) {
        this.connection = http2Connection;
        this.reader = http2Reader;
    }

    // Reads frames until the stream ends, then closes the connection with the matching error codes.
    @Override
    public Object get() {
        ErrorCode connectionErrorCode = ErrorCode.INTERNAL_ERROR;
        ErrorCode streamErrorCode = ErrorCode.INTERNAL_ERROR;
        IOException failure = null;
        try {
            // The first read is flagged as the preface; if it is refused, the IOException leads to
            // PROTOCOL_ERROR in the catch below.
            if (!this.reader.readFrame(true, this)) {
                throw new IOException("Required SETTINGS preface not received");
            }
            while (this.reader.readFrame(false, this)) {
            }
            // A clean end closes with NO_ERROR and cancels open streams, and an IOException gives
            // PROTOCOL_ERROR for both. A runtime exception keeps INTERNAL_ERROR with a null cause.
            connectionErrorCode = ErrorCode.NO_ERROR;
            streamErrorCode = ErrorCode.CANCEL;
        } catch (IOException e) {
            failure = e;
            connectionErrorCode = ErrorCode.PROTOCOL_ERROR;
            streamErrorCode = ErrorCode.PROTOCOL_ERROR;
        } finally {
            // The finally block runs on each of these exits, so closeConnection is reached whether
            // reading ended cleanly or failed.
            this.connection.closeConnection(connectionErrorCode, streamErrorCode, failure);
            Closeables.closeQuietly(this.reader);
        }
        return Protocol.DONE;
    }
}
