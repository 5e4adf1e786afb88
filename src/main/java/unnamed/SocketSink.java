/*
 * Writes buffered bytes to a connection's socket output stream. Every blocking write, flush and
 * shutdown is wrapped in a SocketTimeout enter and exit, so a deadline reached during the call
 * becomes a timeout exception. Written segments are consumed from the source buffer and returned
 * to the segment pool. Closing coordinates through the connection's shared shutdownState integer:
 * this sink sets the low bit, and if the value-2 bit is already set the whole socket is closed
 * instead of only its output. Checked exceptions are rethrown unchecked so the Sink methods keep
 * their signatures.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public final class SocketSink implements Sink {

    /**
     * Supplies both the socket and the shutdownState integer that close updates.
     */
    public final BackDispatcher connection;

    public final OutputStream out;

    public final SocketTimeout timeout;

    public SocketSink(BackDispatcher stream) throws IOException {
        this.connection = stream;
        Socket socket = (Socket) stream.socket;
        this.out = socket.getOutputStream();
        this.timeout = new SocketTimeout(socket);
    }

    @Override
    public Timeout timeout() {
        return timeout;
    }

    @Override
    public void write(long byteCount, Buffer source) {
        try {
            // Checks byteCount against source.size from offset 0 before any byte is written.
            ValueEquality.checkOffsetAndCount(source.size, 0L, byteCount);

            while (byteCount > 0L) {
                // A deadline that has already passed stops the loop before the next segment, not
                // after another blocking write.
                timeout.throwIfReached();
                Segment head = source.head;

                // At most one segment is written per pass: with 10000 bytes requested and 8192
                // readable in the head, this pass writes 8192 and the next writes 1808.
                int toCopy = (int) Math.min(byteCount, head.limit - head.pos);
                timeout.enter();
                try {
                    try {
                        out.write(head.data, head.pos, toCopy);
                    } catch (IOException e) {
                        // exit reports whether the deadline fired during the write; if it did, the
                        // I/O error is wrapped as a timeout exception.
                        throw timeout.exit() ? timeout.newTimeoutException(e) : e;
                    }
                } catch (Throwable e) {
                    timeout.exit();
                    throw e;
                }
                // A write that finished but overran the deadline still fails, with no cause
                // attached.
                if (timeout.exit()) {
                    throw timeout.newTimeoutException(null);
                }

                // Position, remaining count and buffer size advance together, so the source
                // matches what was written if a later segment throws.
                head.pos += toCopy;
                byteCount -= toCopy;
                source.size -= toCopy;

                if (head.pos == head.limit) {
                    // the head segment is fully written, so it goes back to the pool
                    source.head = head.pop();
                    SegmentPool.recycle(head);
                }
            }
        } catch (Throwable e) {
            // sneakyThrow's return type only lets this statement be written as a throw; the call
            // itself always throws.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() {
        try {
            BackDispatcher connection = this.connection;
            OutputStream out = this.out;
            SocketTimeout timeout = this.timeout;

            timeout.enter();
            boolean shutDown;
            try {
                try {
                    AtomicInteger shutdownState = (AtomicInteger) connection.shutdownState;
                    Socket socket = (Socket) connection.socket;
                    int s;
                    // set the low bit once; if it is already set this sink was closed before
                    while (true) {
                        // For example, state 2 becomes 3 and the socket is closed outright, and
                        // state 0 becomes 1 and only the output is shut down. State 1 or 3 leaves
                        // s at 0, and close does nothing more.
                        int current = shutdownState.get();
                        if ((current & 1) != 0) {
                            s = 0;
                            break;
                        }
                        s = current | 1;
                        if (shutdownState.compareAndSet(current, s)) {
                            break;
                        }
                    }

                    if (s == 0) {
                        shutDown = false;
                    } else if (s == 3) {
                        socket.close();
                        shutDown = true;
                    } else if (socket.isClosed() || socket.isOutputShutdown()) {
                        shutDown = false;
                    } else {
                        // Buffered bytes are flushed before the output direction is shut.
                        out.flush();
                        try {
                            // maybe the platform supports shutting down a single direction
                            socket.shutdownOutput();
                        } catch (UnsupportedOperationException e) {
                            // fall back to closing the whole socket
                            out.close();
                        }
                        shutDown = true;
                    }
                } catch (IOException e) {
                    throw timeout.exit() ? timeout.newTimeoutException(e) : e;
                }
            } catch (Throwable e) {
                timeout.exit();
                throw e;
            }
            // A deadline overrun raises only when a shutdown or close actually happened in this
            // call.
            if (timeout.exit() && shutDown) {
                throw timeout.newTimeoutException(null);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void flush() {
        try {
            SocketTimeout timeout = this.timeout;
            timeout.enter();
            try {
                try {
                    out.flush();
                } catch (IOException e) {
                    throw timeout.exit() ? timeout.newTimeoutException(e) : e;
                }
            } catch (Throwable e) {
                timeout.exit();
                throw e;
            }
            if (timeout.exit()) {
                throw timeout.newTimeoutException(null);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return "sink(" + connection.socket + ")";
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
