/*
 * Response body built from a fixed content type string, length and source, each returned as given
 * except the parsed type.
 */
package unnamed;

public final class SourceResponseBody extends ResponseBody {
    public final String contentType;
    public final long contentLength;
    public final BufferedSourceImpl source;

    public SourceResponseBody(String contentType, long contentLength, BufferedSourceImpl source) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

    /**
     * Parses on every call; a missing or unparsable type gives null rather than an exception.
     */
    @Override
    public MediaType contentType() {
        if (contentType != null) {
            try {
                return MediaTypes.parse(contentType);
            } catch (IllegalArgumentException error) {
                return null;
            }
        }
        return null;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public BufferedSource source() {
        return source;
    }
}
