/*
 * Links one request/response to its codec; when a body finishes with an error, the codec's
 * connection is told to stop taking new exchanges.
 */
package unnamed;

import java.io.IOException;

/** One request/response on a codec. */
public final class Exchange {
    public final RequestCodec codec;

    public Exchange(RequestCodec codec) {
        this.codec = codec;
    }

    /** A failure also stops new exchanges on the connection. Returns e; flags is the default-argument mask. */
    public static IOException bodyComplete(Exchange exchange, boolean isRequest, IOException e, int flags) {
        // A null e means the body completed normally, and the connection stays open for further
        // exchanges.
        if (e != null) exchange.codec.connection().noNewExchanges();
        return e;
    }
}
