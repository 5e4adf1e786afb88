/*
 * Sends a stream reset frame with the stored error code for one stream. If the writer throws
 * IOException, the whole connection is closed, with PROTOCOL_ERROR passed for both error codes
 * along with the cause.
 */
package unnamed;

import java.io.IOException;

public final class RstStreamTask implements Supplier {
    public final FrameConnection connection;
    public final int streamId;
    public final ErrorCode errorCode;

    public RstStreamTask(FrameConnection connection, int streamId, ErrorCode errorCode) {
        this.connection = connection;
        this.streamId = streamId;
        this.errorCode = errorCode;
    }

    @Override
    public final Object call() {
        FrameConnection frameConnection = this.connection;
        try {
            frameConnection.writer.rstStream(this.streamId, this.errorCode);
        } catch (IOException e) {
            ErrorCode errorCode = ErrorCode.PROTOCOL_ERROR;
            frameConnection.closeConnection(errorCode, errorCode, e);
        }
        // UNIT serves as the unit result.
        return SharedCallbacks.UNIT;
    }
}
