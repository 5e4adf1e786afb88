/*
 * A thin adapter over an okio BufferedSink; every write goes straight to it.
 */
package unnamed;

import java.io.IOException;

/**
 * The sink a request body is written to.
 */
public final class RequestBodySink {
    public final okio.BufferedSink sink;

    public RequestBodySink(okio.BufferedSink sink) {
        this.sink = sink;
    }

    // Writes the first count bytes of data.
    public void write(int count, byte[] data) throws IOException {
        // count must lie between 0 and data.length, or okio throws.
        sink.write(data, 0, count);
    }
}
