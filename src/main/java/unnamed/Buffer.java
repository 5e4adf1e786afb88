/*
 * Byte queue over pooled Segment objects linked both ways in a ring, with each segment's readable
 * bytes between pos and limit. Appends go through writableSegment; reads end in consume, which
 * returns emptied segments to SegmentPool. size is kept equal to the readable total. The hex, BOM
 * and decode readers peek with getByte and consume with readByteArray.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Bytes held in a circular list of segments: reads take from head, writes append to head.prev.
 */
public final class Buffer implements BufferedSource {
    /**
     * null while no segment is held; writableSegment then makes a ring of one.
     */
    public Segment head;
    public long size;

    /**
     * Peeks without consuming by skipping whole segments by their readable count: with segments of
     * 3 and 5 bytes, pos 4 reads index 1 of the second.
     */
    public byte getByte(long pos) {
        ValueEquality.checkOffsetAndCount(size, pos, 1L);
        Segment s = head;
        while (pos >= s.limit - s.pos) {
            pos -= s.limit - s.pos;
            s = s.next;
        }
        return s.data[(int) (s.pos + pos)];
    }

    /** Throws EOFException, undeclared, when the buffer is empty. */
    public byte readByte() {
        if (size == 0L) throw sneakyThrow(new EOFException());
        byte b = head.data[head.pos];
        consume(head, 1);
        return b;
    }

    /** Returns -1 when the buffer is empty; otherwise at most what is left of the head segment. */
    public int read(byte[] sink, int offset, int byteCount) {
        ValueEquality.checkOffsetAndCount(sink.length, offset, byteCount);
        Segment s = head;
        if (s == null) return -1;
        // Only the head segment is copied, so a short count is normal and readByteArray loops.
        int toCopy = Math.min(byteCount, s.limit - s.pos);
        System.arraycopy(s.data, s.pos, sink, offset, toCopy);
        consume(s, toCopy);
        return toCopy;
    }

    private void consume(Segment s, int byteCount) {
        s.pos += byteCount;
        size -= byteCount;
        // An emptied segment is unlinked, head moves to what pop returns, and the segment goes
        // back to the pool.
        if (s.pos == s.limit) {
            head = s.pop();
            SegmentPool.recycle(s);
        }
    }

    /** Moves up to byteCount bytes to sink; -1 when this buffer is empty. */
    public long read(long byteCount, Buffer sink) {
        if (size == 0L) return -1L;
        // moved is capped at size, and bytes are copied segment by segment through sink.write
        // rather than relinked.
        long moved = Math.min(byteCount, size);
        for (long left = moved; left > 0L; ) {
            Segment s = head;
            int toCopy = (int) Math.min(left, s.limit - s.pos);
            sink.write(s.data, s.pos, toCopy);
            consume(s, toCopy);
            left -= toCopy;
        }
        return moved;
    }

    public byte[] readByteArray(long byteCount) throws EOFException {
        // size is checked first, so the read below never returns -1 and the loop ends; a count of
        // 0 gives an empty array.
        if (size < byteCount) throw new EOFException();
        byte[] result = new byte[(int) byteCount];
        for (int offset = 0; offset < result.length; ) {
            offset += read(result, offset, result.length - offset);
        }
        return result;
    }

    /** Reads hex digits up to the first other byte. */
    public long readHexadecimalUnsignedLong() throws EOFException {
        if (size == 0L) throw new EOFException();
        long value = 0L;
        int seen = 0;
        while (size > 0L) {
            // Each byte is peeked first, so the first non-hex byte stays unread: for "1a," the
            // result is 26 and ',' remains.
            int digit = Character.digit((char) (getByte(0L) & 0xff), 16);
            if (digit < 0) break;
            // A set top nibble means another shift would drop bits. Leading zeros never trip it,
            // so 16 significant digits fit and a 17th throws.
            if ((value & 0xf000000000000000L) != 0L) {
                throw new NumberFormatException("Number too large: " + Long.toHexString(value) + Integer.toHexString(digit));
            }
            value = value << 4 | digit;
            readByte();
            seen++;
        }
        if (seen == 0) {
            throw new NumberFormatException("Expected leading [0-9a-fA-F] character but was 0x" + Integer.toHexString(getByte(0L) & 0xff));
        }
        return value;
    }

    public Buffer write(byte[] source, int offset, int byteCount) {
        // Fills the tail's free room, then takes a new segment, until byteCount is used up.
        while (byteCount > 0) {
            Segment tail = writableSegment();
            int toCopy = Math.min(byteCount, Segment.SIZE - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
            tail.limit += toCopy;
            offset += toCopy;
            byteCount -= toCopy;
            size += toCopy;
        }
        return this;
    }

    public Buffer writeByte(int b) {
        Segment tail = writableSegment();
        tail.data[tail.limit++] = (byte) b;
        size++;
        return this;
    }

    public Buffer writeUtf8(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        return write(bytes, 0, bytes.length);
    }

    /**
     * An empty buffer gets one pooled segment linked to itself; a full tail gets a fresh segment
     * pushed after it.
     */
    private Segment writableSegment() {
        if (head == null) {
            head = SegmentPool.take();
            head.next = head.prev = head;
            return head;
        }
        Segment tail = head.prev;
        return tail.limit < Segment.SIZE ? tail : tail.push(SegmentPool.take());
    }

    @Override
    public InputStream inputStream() {
        return new SourceInputStream(this, (byte) 0);
    }

    @Override
    public String decode(Charset charset) throws EOFException {
        return new String(readByteArray(size), charset);
    }

    /** Consumes a byte order mark and returns its charset, or returns defaultCharset. */
    @Override
    public Charset readBomAsCharset(Charset defaultCharset) throws EOFException {
        // fffe0000 is tested before fffe, so those four bytes read as UTF-32LE, not as UTF-16LE
        // followed by two zero bytes.
        String[] boms = {"efbbbf", "feff", "fffe0000", "fffe", "0000feff"};
        String[] names = {"UTF-8", "UTF-16BE", "UTF-32LE", "UTF-16LE", "UTF-32BE"};
        next:
        for (int i = 0; i < boms.length; i++) {
            int length = boms[i].length() / 2;
            if (size < length) continue;
            for (int j = 0; j < length; j++) {
                if ((getByte(j) & 0xff) != Integer.parseInt(boms[i].substring(2 * j, 2 * j + 2), 16)) continue next;
            }
            // Only a matched mark is consumed; with no match nothing is read.
            readByteArray(length);
            return Charset.forName(names[i]);
        }
        return defaultCharset;
    }

    @Override
    public void close() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
