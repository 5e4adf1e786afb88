/*
 * Adapts a BufferedSource to java.io.InputStream. Kind 0 reads straight from an in-memory Buffer
 * and never touches an underlying stream. Other kinds read a BufferedSourceImpl, refilling its
 * empty buffer from the wrapped source up to 8192 bytes at a time, and call Assert.ioError with
 * "closed" once it is closed. Only kind 1 replaces transferTo.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SourceInputStream extends InputStream {
    public final byte kind;
    public final BufferedSource source;

    public SourceInputStream(BufferedSource source, byte kind) {
        this.kind = kind;
        this.source = source;
    }

    private final void release() {}

    @Override
    public final int available() {
        // Reports only bytes already buffered, clamped to Integer.MAX_VALUE: 3,000,000,000
        // buffered bytes are reported as 2147483647.
        switch (kind) {
            case 0:
                return (int) Math.min(((Buffer) source).size, 2147483647L);
            default:
                {
                    BufferedSourceImpl impl = (BufferedSourceImpl) source;
                    int available;
                    if (!impl.closed) {
                        available = (int) Math.min(impl.buffer.size, 2147483647L);
                    } else {
                        Assert.ioError("closed");
                        available = 0;
                    }
                    return available;
                }
        }
    }

    @Override
    public final void close() throws IOException {
        // Closing a kind-0 stream leaves the Buffer untouched; other kinds close the
        // BufferedSourceImpl.
        switch (kind) {
            case 0:
                break;
            default:
                ((BufferedSourceImpl) source).close();
                break;
        }
    }

    @Override
    public final int read() {
        int result = -1;
        switch (kind) {
            case 0:
                {
                    Buffer buffer = (Buffer) source;
                    // Masking with 0xff yields 0 to 255, so a stored byte of -1 reads as 255 and
                    // cannot be mistaken for end of stream.
                    return buffer.size > 0L ? buffer.readByte() & 0xff : result;
                }
            default:
                {
                    BufferedSourceImpl impl = (BufferedSourceImpl) source;
                    Buffer buffer = impl.buffer;
                    if (!impl.closed) {
                        // Refills only when the buffer is empty; a -1 from the wrapped source
                        // leaves result at -1.
                        if (buffer.size != 0L || impl.source.read(8192L, buffer) != -1L) {
                            result = buffer.readByte() & 0xff;
                        }
                    } else {
                        Assert.ioError("closed");
                        result = 0;
                    }
                    return result;
                }
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return (Buffer) source + ".inputStream()";
            default:
                return (BufferedSourceImpl) source + ".inputStream()";
        }
    }

    @Override
    public long transferTo(OutputStream stream) throws IOException {
        // Kind 0, and any kind but 1, uses the InputStream default.
        switch (this.kind) {
            case 1:
                {
                    BufferedSourceImpl impl = (BufferedSourceImpl) this.source;
                    Buffer buffer = impl.buffer;
                    boolean closed = impl.closed;
                    long total = 0L;
                    if (!closed) {
                        total = 0L;
                        // Each pass refills an empty buffer and then writes out everything in it,
                        // so total counts every byte written until the wrapped source reports -1.
                        while (buffer.size != 0L || impl.source.read(8192L, buffer) != -1L) {
                            long byteCount = buffer.size;
                            total += byteCount;
                            ValueEquality.checkOffsetAndCount(byteCount, 0L, byteCount);
                            Segment head = buffer.head;
                            // Write out and release each segment of the buffer in turn.
                            while (byteCount > 0L) {
                                // Writes each segment's readable range from pos to limit straight
                                // from its array, then advances pos and shrinks size together; an
                                // emptied segment is unlinked and returned to SegmentPool.
                                // Example: 10000 bytes held in segments of 8192 and 1808 take two
                                // writes.
                                int toCopy = (int) Math.min(byteCount, head.limit - head.pos);
                                stream.write(head.data, head.pos, toCopy);
                                int pos = head.pos += toCopy;
                                long size = buffer.size;
                                long copied = toCopy;
                                buffer.size = size - copied;
                                byteCount -= copied;
                                if (pos == head.limit) {
                                    Segment next = buffer.head = head.pop();
                                    SegmentPool.recycle(head);
                                    head = next;
                                }
                            }
                        }
                        return total;
                    }
                    Assert.ioError("closed");
                    return total;
                }
            default:
                return super.transferTo(stream);
        }
    }

    @Override
    public final int read(byte[] sink, int offset, int byteCount) {
        switch (kind) {
            case 0:
                return ((Buffer) source).read(sink, offset, byteCount);
            default:
                {
                    BufferedSourceImpl impl = (BufferedSourceImpl) source;
                    Buffer buffer = impl.buffer;
                    int result;
                    if (!impl.closed) {
                        // Checks offset and count against sink.length before any refill is tried.
                        ValueEquality.checkOffsetAndCount(sink.length, offset, byteCount);
                        // At most one refill per call, so fewer than byteCount bytes may be
                        // returned.
                        result = buffer.size == 0L && impl.source.read(8192L, buffer) == -1L ? -1 : buffer.read(sink, offset, byteCount);
                    } else {
                        Assert.ioError("closed");
                        result = 0;
                    }
                    return result;
                }
        }
    }
}
