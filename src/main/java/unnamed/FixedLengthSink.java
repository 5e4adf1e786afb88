/*
 * Wraps a sink so that writes are counted against an expected byte length, where -1 means no
 * limit. Each write goes to the delegate and adds to the running count. Writing past the limit, or
 * closing short of it, throws ProtocolException. Delegate I/O failures, and a close that succeeds,
 * are reported once to the Exchange through bodyComplete, which returns the exception to rethrow.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

public final class FixedLengthSink implements RawSink {

    public boolean awaitingContinue;
    public long bytesSeen;
    public boolean closed;
    /**
     * Makes handleError call bodyComplete at most once per sink, whether the call comes from a
     * failure or from close.
     */
    public boolean errorReported;

    public final Exchange call;
    public final Sink delegate;
    public final long expectedLength;

    public final boolean isRequest;

    public FixedLengthSink(Exchange call, Sink sink, long expectedLength, boolean isRequest) {
        this.call = call;
        this.delegate = sink;
        this.expectedLength = expectedLength;
        this.isRequest = isRequest;
        // Starts true only for request bodies and is cleared by the first write that passes the
        // length check.
        this.awaitingContinue = isRequest;
    }

    public IOException handleError(IOException e) {
        if (this.errorReported) return e;
        this.errorReported = true;
        boolean isRequest = this.isRequest;
        return Exchange.bodyComplete(this.call, isRequest, e, 4);
    }

    public void closeDelegate() throws IOException {
        this.delegate.close();
    }

    public void flushDelegate() throws IOException {
        this.delegate.flush();
    }

    @Override
    public void write(long byteCount, Buffer chunk) throws IOException {
        if (!this.closed) {
            long expectedLength = this.expectedLength;
            // Example: expectedLength 10, bytesSeen 8 and byteCount 3 give 11 > 10, so nothing is
            // written and the count stays at 8.
            if (expectedLength != -1 && this.bytesSeen + byteCount > expectedLength) {
                long received = this.bytesSeen + byteCount;
                throw new ProtocolException("expected " + expectedLength + " bytes but received " + received);
            } else {
                try {
                    if (this.awaitingContinue) {
                        this.awaitingContinue = false;
                    }
                    this.delegate.write(byteCount, chunk);
                    // The count goes up only after the delegate write returns, so a write that
                    // fails is not counted.
                    this.bytesSeen += byteCount;
                } catch (IOException e) {
                    throw this.handleError(e);
                }
            }
        } else {
            Assert.illegalState("closed");
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            this.flushDelegate();
        } catch (IOException e) {
            throw this.handleError(e);
        }
    }

    @Override
    public void close() throws IOException {
        // closed is set before the length check, so a second close after the ProtocolException
        // returns without throwing.
        if (this.closed) return;
        this.closed = true;
        long expectedLength = this.expectedLength;
        if (expectedLength == -1 || this.bytesSeen == expectedLength) {
            try {
                this.closeDelegate();
                // A null exception reports normal completion to the exchange, and the returned
                // value is ignored.
                this.handleError(null);
            } catch (IOException e) {
                throw this.handleError(e);
            }
        } else {
            throw new ProtocolException("unexpected end of stream");
        }
    }

    @Override
    public Timeout timeout() {
        return this.delegate.timeout();
    }

    @Override
    public String toString() {
        return FixedLengthSink.class.getSimpleName() + '(' + this.delegate + ')';
    }
}
