package unnamed;

import java.io.Closeable;
import java.io.Flushable;

/**
 * close and flush redeclare without IOException, so callers need not catch it.
 */
public interface Sink extends Closeable, Flushable {
    @Override
    void close();

    @Override
    void flush();

    Timeout timeout();

    void write(long byteCount, Buffer source);
}
