/*
 * A pull-style byte source: read moves up to byteCount bytes into the buffer, and
 * ResponseBodySource treats a return of -1 as end of stream.
 */
package unnamed;

import java.io.Closeable;

/**
 * Extends Closeable, so a source can be used in try-with-resources.
 */
public interface RawSource extends Closeable {
    Timeout timeout();

    long read(long byteCount, Buffer buffer);
}
