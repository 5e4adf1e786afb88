package unnamed;

/**
 * The base for response bodies: subclasses supply the length and the byte source, and contentType
 * defaults to null.
 */
public abstract class ResponseBody {
    public MediaType contentType() {
        return null;
    }

    public abstract long contentLength();

    public abstract BufferedSource source();
}
