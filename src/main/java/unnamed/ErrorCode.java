package unnamed;

/**
 * Headers of a request or response; NONE is the empty set.
 */
public final class ErrorCode extends Headers {
    public static final ErrorCode NONE = new ErrorCode(new String[0]);

    public ErrorCode(String[] namesAndValues) {
        super(namesAndValues);
    }
}
