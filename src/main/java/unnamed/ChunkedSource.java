/*
 * Decodes an HTTP/1.1 chunked body for one exchange, with chunkSize and hasMore carrying state
 * between read calls. Each read either parses the next hex size line from the codec's buffered
 * source or copies up to min(8192, rest of chunk) bytes through the parent Source.read. A
 * zero-size chunk ends the body, reads the trailers and hands them to complete. An early end of
 * stream, or a close that cannot drain the rest, stops the connection taking new exchanges and
 * completes with TRUNCATED_TRAILERS.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

public final class ChunkedSource extends Source {
    public final HttpCodec connection;
    /**
     * -1 before the first size line; 0 once a chunk is used up, so the next read must first
     * consume that chunk's line break.
     */
    public long chunkSize = -1L;
    public boolean hasMore = true;

    public ChunkedSource(HttpCodec connection, RequestUrl url) {
        super(connection, url);
        this.connection = connection;
    }

    @Override
    public final long read(long byteCount, Buffer sink) {
        try {
            HttpCodec connection = this.connection;
            SmsState streams = connection.streams;
            if (!this.closed) {
                if (hasMore) {
                    long chunkSize = this.chunkSize;
                    if (chunkSize == 0L || chunkSize == -1L) {
                        // The previous chunk ends with a line break.
                        if (chunkSize != -1L) {
                            ((BufferedSourceImpl) streams.secondary).readLineStrict(Long.MAX_VALUE);
                        }
                        try {
                            BufferedSourceImpl source = (BufferedSourceImpl) streams.secondary;
                            Buffer buffer = source.buffer;
                            source.require(1L);
                            int i = 0;
                            while (true) {
                                int next = i + 1;
                                if (!source.request(next)) {
                                    break;
                                }
                                byte digit = buffer.getByte(i);
                                // Accepts ASCII 0-9, a-f and A-F. For the line "1a;x=y" the scan
                                // stops at ';' with i = 2, and the size parses as 26.
                                if (digit >= 48 && digit <= 57 || digit >= 97 && digit <= 102 || digit >= 65 && digit <= 70) {
                                    i = next;
                                    continue;
                                }
                                // A non-hex first byte means there is no size at all; the
                                // NumberFormatException is turned into a ProtocolException below.
                                if (i == 0) {
                                    ValueEquality.checkRadix(16);
                                    String hex = Integer.toString(digit, 16);
                                    String message = "Expected leading [0-9a-fA-F] character but was 0x".concat(hex);
                                    throw new NumberFormatException(message);
                                }
                                break;
                            }
                            this.chunkSize = buffer.readHexadecimalUnsignedLong();
                            String extensions = TextUtil.trim(((BufferedSourceImpl) streams.secondary).readLineStrict(Long.MAX_VALUE)).toString();
                            // Anything after the size must be empty or start with ';', as chunk
                            // extensions do; a negative parsed size is refused as well.
                            if (this.chunkSize < 0L || extensions.length() > 0 && !StringChecks.startsWith(extensions, ";", false)) {
                                String message = "expected chunk size and optional extensions but was \"" + this.chunkSize + extensions + "\"";
                                throw new ProtocolException(message);
                            }
                        } catch (NumberFormatException e1) {
                            String message = e1.getMessage();
                            throw new ProtocolException(message);
                        }
                        // A zero-sized chunk ends the body; trailers follow.
                        if (this.chunkSize == 0L) {
                            hasMore = false;
                            complete(connection.headersReader.readHeaders());
                        }
                        if (!hasMore) {
                            return -1L;
                        }
                    }
                    // With chunkSize 10000 the first call asks for 8192 and leaves 1808 for the
                    // next; the parent may return fewer than it is asked for.
                    long read = super.read(Math.min(8192L, this.chunkSize), sink);
                    // The stream ended inside a chunk, so the connection is marked to take no new
                    // exchanges and the exchange completes as truncated before the throw.
                    if (read == -1L) {
                        connection.carrier.noNewExchanges();
                        ProtocolException e1 = new ProtocolException("unexpected end of stream");
                        complete(HttpCodec.TRUNCATED_TRAILERS);
                        throw e1;
                    }
                    this.chunkSize -= read;
                    return read;
                }
                return -1L;
            }
            Assert.illegalState("closed");
            return 0L;
        } catch (Throwable thrown) {
            // Rethrows checked IOExceptions unwrapped, since read declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        if (hasMore) {
            boolean discarded = false;
            // Try to drain the rest of the body so the connection can be reused.
            try {
                if (false) {
                    throw (IOException) null;
                }
                discarded = Util.discard(this, 100);
            } catch (IOException e) {}
            // Draining threw, or did not reach the end within the limit of 100 given to
            // Util.discard, so the leftover bytes make the connection unfit for another exchange.
            if (!discarded) {
                connection.carrier.noNewExchanges();
                complete(HttpCodec.TRUNCATED_TRAILERS);
            }
        }
        // Set on every path, so a second close returns at once.
        this.closed = true;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so any Throwable leaves as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
