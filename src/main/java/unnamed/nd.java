package unnamed;

import java.io.IOException;

/**
 * The sink a request body is written to.
 */
public final class nd {
    public final okio.BufferedSink sink;

    public nd(okio.BufferedSink sink) {
        this.sink = sink;
    }

    // Writes the first count bytes of data.
    public void i(int count, byte[] data) throws IOException {
        sink.write(data, 0, count);
    }
}
