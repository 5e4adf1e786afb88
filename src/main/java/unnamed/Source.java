/*
 * Delegates timeout and reading to the RawSource in codec.streams.secondary. Subclasses decide how
 * much to read and when the body ends. complete stores the trailers on the shared codec.
 */
package unnamed;

/** An HTTP/1 response body read from the codec's connection; complete records the trailers. */
public abstract class Source implements RawSource {
    public final HttpCodec codec;
    public final RequestUrl url;
    /**
     * Declared here but set by subclasses when they close.
     */
    public boolean closed;

    public Source(HttpCodec codec, RequestUrl url) {
        this.codec = codec;
        this.url = url;
    }

    @Override
    public Timeout timeout() {
        return ((RawSource) codec.streams.secondary).timeout();
    }

    @Override
    public long read(long byteCount, Buffer sink) {
        return ((RawSource) codec.streams.secondary).read(byteCount, sink);
    }

    public void complete(Headers trailers) {
        codec.trailers = trailers;
    }
}
