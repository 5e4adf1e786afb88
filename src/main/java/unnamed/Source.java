package unnamed;

/** An HTTP/1 response body read from the codec's connection; complete records the trailers. */
public abstract class Source implements BufferedSource {
    public final HttpCodec codec;
    public final RequestUrl url;
    public boolean closed;

    public Source(HttpCodec codec, RequestUrl url) {
        this.codec = codec;
        this.url = url;
    }

    @Override
    public Timeout timeout() {
        return ((BufferedSource) codec.streams.secondary).timeout();
    }

    @Override
    public long read(long byteCount, Buffer sink) {
        return ((BufferedSource) codec.streams.secondary).read(byteCount, sink);
    }

    public void complete(Headers trailers) {
        codec.trailers = trailers;
    }
}
