/*
 * Parses frames from one buffered source through a DataInputStream built on it; each call consumes
 * exactly one frame. readMessage handles WebSocket control frames: it updates the shared
 * WebSocketConnection and replies to pings through that connection's writer. readFrame handles
 * HTTP/2 frames: it answers PINGs and counts interval pongs on the handler's FrameConnection.
 * close shuts the underlying source.
 */
package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads frames from source: server WebSocket frames for connection (readMessage) and HTTP/2 frames
 * (readFrame).
 */
public final class FrameReader implements Closeable {
    public final BufferedSource source;
    public final DataInputStream in;
    public final WebSocketConnection connection;

    public FrameReader(BufferedSource source, WebSocketConnection connection, boolean perMessageDeflate, boolean noContextTakeover) {
        this.source = source;
        this.in = new DataInputStream(source.inputStream());
        this.connection = connection;
    }

    /**
     * Reads one WebSocket frame. A close frame records its status, a ping is answered with a pong,
     * and a pong clears the wait for it. Data frames are consumed here; the app's messages arrive
     * through the okhttp3 listener.
     */
    public void readMessage() throws IOException {
        // The opcode is the low four bits of the first byte; the FIN and reserved bits are
        // dropped.
        int opcode = in.readUnsignedByte() & 0x0f;
        int lengthByte = in.readUnsignedByte();
        // The low seven bits hold the length; 126 means a 16-bit length follows and 127 means a
        // 64-bit one.
        long length = lengthByte & 0x7f;
        if (length == 126) length = in.readUnsignedShort();
        else if (length == 127) length = in.readLong();
        byte[] mask = new byte[4];
        if ((lengthByte & 0x80) != 0) in.readFully(mask);
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        // Unmasks in place, cycling through the four key bytes with i & 3; for example, payload
        // byte 5 is XORed with mask[1].
        for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
        if (opcode == 8) {
            // The close status is the first two payload bytes read big-endian, so 0x03 0xE8 gives
            // 1000; a payload shorter than two bytes records 1005.
            connection.receivedStatus = payload.length >= 2 ? (payload[0] & 0xff) << 8 | payload[1] & 0xff : 1005;
        } else if (opcode == 9) {
            // Echoes the ping's payload back unchanged as a pong.
            connection.writer.writeFrame(10, new ByteString(payload));
        } else if (opcode == 10) {
            synchronized (connection) {
                connection.awaitingPong = false;
            }
        }
    }

    /**
     * Reads one HTTP/2 frame, or returns false at end of input. The first frame must be SETTINGS. A
     * PING is answered; an acknowledged interval ping (payload 1) counts as a pong received.
     */
    public boolean readFrame(boolean requireSettings, Http2ReaderTask handler) throws IOException {
        int length;
        try {
            // The length field is 24 bits: a 16-bit read shifted left by 8, plus one more byte.
            // Header bytes 00 00 08 give 8.
            length = in.readUnsignedShort() << 8 | in.readUnsignedByte();
        } catch (EOFException e) {
            // Running out of input before a frame header counts as a clean end, and false lets the
            // caller stop reading.
            return false;
        }
        int type = in.readUnsignedByte();
        int flags = in.readUnsignedByte();
        // The stream id is read and discarded.
        in.readInt();
        // The caller passes requireSettings only for the connection's first frame.
        if (requireSettings && type != 4) throw new IOException("Expected a SETTINGS frame but was " + type);
        // Only type 6 with an 8-byte payload is treated as a PING; every other frame, including a
        // PING of the wrong size, is skipped whole.
        if (type == 6 && length == 8) {
            int payload1 = in.readInt();
            int payload2 = in.readInt();
            FrameConnection http2Connection = handler.connection;
            // When the ACK bit (flag 1) is clear, this is the peer's own ping, echoed back with
            // ACK set.
            if ((flags & 1) == 0) {
                http2Connection.writer.writePing(payload1, payload2, true);
            } else if (payload1 == 1) {
                synchronized (http2Connection) {
                    http2Connection.intervalPongsReceived++;
                }
            }
        } else {
            // Reading exactly length bytes leaves the stream positioned at the next frame header.
            in.readFully(new byte[length]);
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
