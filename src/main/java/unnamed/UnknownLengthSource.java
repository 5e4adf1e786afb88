/*
 * Reads an HTTP/1 body of unknown length, which ends only when the connection's source reports end
 * of stream.
 */
package unnamed;

public final class UnknownLengthSource extends Source {

    public boolean exhausted;

    @Override
    public final long read(long byteCount, Buffer sink) {
        // Reading after close is refused.
        if (this.closed) {
            Assert.illegalState("closed");
            return 0L;
        } else if (this.exhausted) {
            return -1L;
        } else {
            // byteCount is ignored; each call asks for up to 8192 bytes.
            long l = super.read(8192L, sink);
            // End of stream completes with NONE once; later reads return -1 without reading again.
            if (l == -1L) {
                this.exhausted = true;
                this.complete(Headers.NONE);
                return -1L;
            }
            return l;
        }
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        // Closing before end of stream completes as TRUNCATED.
        if (!this.exhausted) {
            this.complete(HttpCodec.TRUNCATED_TRAILERS);
        }
        // closed is set last, so a repeated close returns early and never completes the trailers
        // twice.
        this.closed = true;
    }

    public UnknownLengthSource(HttpCodec stream, RequestUrl url) {
        super(stream, url);
    }
}
