package unnamed;

/**
 * Headers of a request or response; NONE is the empty set and PROTOCOL_ERROR the code a failed
 * stream is reset with.
 */
public final class ErrorCode extends Headers {
    public static final ErrorCode NONE = new ErrorCode(new String[0]);
    public static final ErrorCode PROTOCOL_ERROR = new ErrorCode(new String[0]);

    public ErrorCode(String[] namesAndValues) {
        super(namesAndValues);
    }
}
