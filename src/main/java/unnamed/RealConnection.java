/*
 * Holds a connected socket whose sink and source are assigned afterwards and stay null until then.
 * cancel closes the socket quietly, which makes any I/O blocked on it fail, and noNewExchanges
 * sets a flag that stays set, under the object's lock.
 */
package unnamed;

import java.net.Socket;

/** A connected socket with its streams; noNewExchanges stops it from taking further exchanges. */
public final class RealConnection implements StreamSocket {
    public final Socket socket;
    public RawSink sink;
    public RawSource source;
    public boolean noNewExchanges;

    public RealConnection(Socket socket) {
        this.socket = socket;
    }

    @Override
    public RawSink sink() {
        return sink;
    }

    @Override
    public RawSource source() {
        return source;
    }

    @Override
    public void cancel() {
        Closeables.closeQuietly(socket);
    }

    public synchronized void noNewExchanges() {
        noNewExchanges = true;
    }
}
