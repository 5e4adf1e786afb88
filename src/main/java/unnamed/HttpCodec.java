/*
 * Holds HTTP/1 read state for one RealConnection. An SmsState built from that connection supplies
 * the buffered streams, and HeadersReader parses header blocks from its secondary stream.
 * TRUNCATED_TRAILERS is a fixed one-header trailer set.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

/** HTTP/1 exchange state on one connection: its buffered streams, header reader and trailers. */
public final class HttpCodec {
    public static final Headers TRUNCATED_TRAILERS = new Headers(new String[] {"OkHttp-Response-Body", "Truncated"});
    public final RealConnection carrier;
    public final SmsState streams;
    public final HeadersReader headersReader;
    public Headers trailers;

    public HttpCodec(RealConnection carrier) {
        this.carrier = carrier;
        this.streams = new SmsState(carrier);
        // The cast requires streams.secondary to be a BufferedSourceImpl; any other type throws
        // ClassCastException during construction.
        this.headersReader = new HeadersReader((BufferedSourceImpl) streams.secondary);
    }

    /** Reads header lines up to the empty line that ends them. */
    public static final class HeadersReader {
        public final BufferedSourceImpl source;

        public HeadersReader(BufferedSourceImpl source) {
            this.source = source;
        }

        public Headers readHeaders() throws IOException {
            ArrayList<String> namesAndValues = new ArrayList<>();
            // Passes 262144 bytes as the per-line limit, and the loop ends at the first empty
            // line.
            for (String line; !(line = source.readLineStrict(262144L)).isEmpty(); ) {
                // The search starts at index 1, so a leading colon stays part of the name:
                // ":status: 200" yields the name ":status".
                int colon = line.indexOf(':', 1);
                // A line with no colon gets an empty name, and its whole trimmed text becomes the
                // value, because substring(colon + 1) is substring(0).
                namesAndValues.add(colon == -1 ? "" : line.substring(0, colon).trim());
                namesAndValues.add(line.substring(colon + 1).trim());
            }
            return new Headers(namesAndValues.toArray(new String[0]));
        }
    }
}
