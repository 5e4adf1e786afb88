/*
 * Buffering wrapper around a source: request and require fill buffer from source, and reading,
 * line parsing, BOM detection and decoding then work on that Buffer. close ends both.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads source through buffer, 8192 bytes at a time.
 */
public final class BufferedSourceImpl implements BufferedSource, RawSource {
    public final RawSource source;
    public final Buffer buffer = new Buffer();
    public boolean closed;

    public BufferedSourceImpl(RawSource source) {
        this.source = source;
    }

    /** True once the buffer holds byteCount bytes; false if the source ends first. */
    public boolean request(long byteCount) {
        if (closed) Assert.illegalState("closed");
        while (buffer.size < byteCount) {
            // Each pass adds up to 8192 bytes; -1 means the source ended short of byteCount.
            if (source.read(8192L, buffer) == -1L) return false;
        }
        return true;
    }

    public void require(long byteCount) throws EOFException {
        if (!request(byteCount)) throw new EOFException();
    }

    /** Reads a line ending in "\n" or "\r\n" of at most limit bytes, without the line break. */
    public String readLineStrict(long limit) throws EOFException {
        for (long i = 0L; ; i++) {
            // The newline may sit at index limit at most: for "ab\r\n" it is found at i = 3, so
            // limit 5 succeeds and limit 2 throws.
            if (i > limit || !request(i + 1)) throw new EOFException("\\n not found: limit=" + limit);
            if (buffer.getByte(i) == '\n') {
                // A preceding '\r' is left out of the line, so "ab\r\n" gives "ab" and the two
                // break bytes are then discarded.
                long end = i > 0L && buffer.getByte(i - 1) == '\r' ? i - 1 : i;
                String line = new String(buffer.readByteArray(end), StandardCharsets.UTF_8);
                buffer.readByteArray(i + 1 - end);
                return line;
            }
        }
    }

    @Override
    public long read(long byteCount, Buffer sink) {
        if (closed) Assert.illegalState("closed");
        // The buffer is filled only when it is empty; otherwise only bytes already buffered are
        // moved.
        if (buffer.size == 0L && source.read(8192L, buffer) == -1L) return -1L;
        return buffer.read(byteCount, sink);
    }

    @Override
    public Timeout timeout() {
        return source.timeout();
    }

    @Override
    public InputStream inputStream() {
        return new SourceInputStream(this, (byte) 1);
    }

    @Override
    public String decode(Charset charset) throws EOFException {
        // Requesting Long.MAX_VALUE reads until the source ends; the false result is ignored and
        // whatever arrived is decoded.
        request(Long.MAX_VALUE);
        return buffer.decode(charset);
    }

    @Override
    public Charset readBomAsCharset(Charset defaultCharset) throws EOFException {
        // Four bytes cover the longest mark; a shorter source still lets the shorter marks match.
        request(4L);
        return buffer.readBomAsCharset(defaultCharset);
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        source.close();
        // Discards what is left in the buffer, which returns its segments to the pool through
        // consume.
        buffer.readByteArray(buffer.size);
    }

    @Override
    public String toString() {
        return "buffer(" + source + ")";
    }
}
