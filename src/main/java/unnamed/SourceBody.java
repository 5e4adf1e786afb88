/*
 * Exposes an in-memory Buffer as a response body. It reports the length given at construction
 * instead of measuring the buffer.
 */
package unnamed;

public final class SourceBody extends ResponseBody {

    public final Buffer source;

    public final long length;

    @Override
    public final long contentLength() {
        return this.length;
    }

    @Override
    public final BufferedSource source() {
        return this.source;
    }

    public SourceBody(long length, Buffer buffer) {
        this.length = length;
        this.source = buffer;
    }
}
