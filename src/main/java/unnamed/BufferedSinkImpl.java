/*
 * Buffering wrapper around a sink: write moves bytes from the caller's Buffer into its own, and
 * everything held is passed to sink in one call once enough has built up, or on flush or close.
 */
package unnamed;

import java.io.IOException;

/**
 * Collects writes in buffer and passes them to sink once a segment's worth is held, and on flush.
 */
public final class BufferedSinkImpl implements RawSink {
    public final RawSink sink;
    public final Buffer buffer = new Buffer();
    public boolean closed;

    public BufferedSinkImpl(RawSink sink) {
        this.sink = sink;
    }

    @Override
    public void write(long byteCount, Buffer source) throws IOException {
        if (closed) Assert.illegalState("closed");
        source.read(byteCount, buffer);
        // Below one segment's size, the bytes wait for a later write, flush or close.
        if (buffer.size >= Segment.SIZE) sink.write(buffer.size, buffer);
    }

    @Override
    public void flush() throws IOException {
        if (closed) Assert.illegalState("closed");
        if (buffer.size > 0L) sink.write(buffer.size, buffer);
        sink.flush();
    }

    /** Writes what is buffered, then closes sink even if that write failed. */
    @Override
    public void close() throws IOException {
        if (closed) return;
        // Set before writing, so a close that threw still counts and a repeat call returns early.
        closed = true;
        try {
            if (buffer.size > 0L) sink.write(buffer.size, buffer);
        } finally {
            sink.close();
        }
    }

    @Override
    public Timeout timeout() {
        return sink.timeout();
    }

    @Override
    public String toString() {
        return "buffer(" + sink + ")";
    }
}
