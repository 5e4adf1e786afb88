/*
 * Serializes each frame into an in-memory Buffer, then writes the whole frame to the sink and
 * flushes. writeFrame masks WebSocket frames with four fresh random bytes from random. writePing
 * and rstStream build HTTP/2 frames through http2Frame. The public writers are synchronized, so
 * frames from different threads never interleave on the sink; the deflate constructor settings are
 * not used.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

/**
 * Writes frames to sink: masked client WebSocket frames (writeFrame) and HTTP/2 PING and RST_STREAM
 * frames. Messages go out uncompressed, which permessage-deflate allows.
 */
public final class FrameWriter implements Closeable {
    public final Sink sink;
    public final Random random;

    public FrameWriter(Sink sink, Random random, boolean perMessageDeflate, boolean noContextTakeover, long minimumDeflateSize) {
        this.sink = sink;
        this.random = random;
    }

    public synchronized void writeFrame(int opcode, ByteString payload) throws IOException {
        byte[] data = payload.data;
        Buffer frame = new Buffer();
        // Sets FIN and adds the opcode, so a pong becomes 0x80 | 10 = 0x8A.
        frame.writeByte(0x80 | opcode);
        // only control frames (ping, pong: at most 125 bytes) are written here
        frame.writeByte(0x80 | data.length);
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        for (byte b : mask) frame.writeByte(b);
        // Each payload byte i is XORed with mask[i & 3], the same scheme FrameReader reverses.
        for (int i = 0; i < data.length; i++) frame.writeByte(data[i] ^ mask[i & 3]);
        emit(frame);
    }

    public synchronized void writePing(int payload1, int payload2, boolean ack) throws IOException {
        http2Frame(6, ack ? 1 : 0, 0, payload1, payload2);
    }

    public synchronized void rstStream(int streamId, ErrorCode errorCode) throws IOException {
        http2Frame(3, 0, streamId, errorCode.httpCode);
    }

    /** A 9-byte HTTP/2 frame header (24-bit length, type, flags, stream id), then the payload words. */
    private void http2Frame(int type, int flags, int streamId, int... words) throws IOException {
        Buffer frame = new Buffer();
        // One int packs the 24-bit length above the type. A PING with two words gives 8 << 8 | 6 =
        // 0x806, written as 00 00 08 06; an RST_STREAM gives 4 << 8 | 3.
        writeInt(frame, words.length * 4 << 8 | type);
        frame.writeByte(flags);
        // Clears the top bit, which is reserved in the stream id field.
        writeInt(frame, streamId & 0x7fffffff);
        for (int word : words) writeInt(frame, word);
        emit(frame);
    }

    private static void writeInt(Buffer buffer, int value) {
        // Writes the four bytes most significant first, by shifts of 24, 16, 8 and 0.
        for (int shift = 24; shift >= 0; shift -= 8) buffer.writeByte(value >>> shift);
    }

    private void emit(Buffer frame) throws IOException {
        // The frame goes out in a single write followed by a flush, all while the caller still
        // holds the writer's lock.
        sink.write(frame.size, frame);
        sink.flush();
    }

    @Override
    public void close() throws IOException {
        sink.close();
    }
}
