package unnamed;

import java.io.IOException;

/** One request/response on a codec; bodyComplete records which body finished and any failure. */
public final class Exchange {
    public final RequestCodec codec;
    public boolean requestDone;
    public boolean responseDone;
    public IOException failure;

    public Exchange(RequestCodec codec) {
        this.codec = codec;
    }

    /** A failure also stops new exchanges on the connection. Returns e; flags is the default-argument mask. */
    public static IOException bodyComplete(Exchange exchange, boolean isRequest, IOException e, int flags) {
        synchronized (exchange) {
            if (isRequest) exchange.requestDone = true;
            else exchange.responseDone = true;
            if (e != null) {
                exchange.failure = e;
                exchange.codec.connection().noNewExchanges();
            }
        }
        return e;
    }
}
