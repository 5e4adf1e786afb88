/*
 * Lists the supported error constants; httpCode is the integer that FrameWriter writes into
 * RST_STREAM frames.
 */
package unnamed;

/** HTTP/2 error codes with their wire values. */
public enum ErrorCode {
    NO_ERROR(0), PROTOCOL_ERROR(1), INTERNAL_ERROR(2), CANCEL(8);

    public final int httpCode;

    ErrorCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
