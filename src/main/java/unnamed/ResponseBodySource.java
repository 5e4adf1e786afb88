/*
 * Counts the bytes read through the delegate and reports completion to the exchange exactly once:
 * at end of stream, when the count reaches the declared length, or on close. complete returns the
 * exchange's result, so close can rethrow an error that may have been wrapped.
 */
package unnamed;

import java.io.IOException;

/** Passes reads on to delegate and reports the response body complete at its end or on close. */
public final class ResponseBodySource implements RawSource {
    public final Exchange exchange;
    public final RawSource delegate;
    public final long contentLength;
    public long bytesReceived;
    public boolean completed;
    public boolean closed;

    public ResponseBodySource(Exchange exchange, RawSource delegate, long contentLength, boolean duplex) {
        this.exchange = exchange;
        this.delegate = delegate;
        this.contentLength = contentLength;
    }

    @Override
    public long read(long byteCount, Buffer sink) {
        long read = delegate.read(byteCount, sink);
        // -1 marks end of stream and is not added to the count.
        if (read != -1L) bytesReceived += read;
        // With contentLength 10, reads of 6 and then 4 bytes complete on the second read; a length
        // of -1 is never matched, so only end of stream completes such a body.
        if (read == -1L || bytesReceived == contentLength) complete(null);
        return read;
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public void close() throws IOException {
        // Closing again does nothing.
        if (closed) return;
        closed = true;
        try {
            delegate.close();
            complete(null);
        } catch (IOException e) {
            // If closing the delegate fails, that error goes through complete, and the exception
            // it returns is thrown.
            throw complete(e);
        }
    }

    public IOException complete(IOException e) {
        // Later calls pass the error through without reporting to the exchange again.
        if (completed) return e;
        completed = true;
        return Exchange.bodyComplete(exchange, false, e, 0);
    }
}
