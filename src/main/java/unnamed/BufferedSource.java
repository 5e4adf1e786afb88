package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A readable body: as a stream, or decoded whole.
 */
public interface BufferedSource extends Closeable {
    InputStream inputStream();

    /** Reads everything that is left and decodes it. */
    String decode(Charset charset) throws IOException;

    /** Consumes a leading byte order mark and returns its charset, or defaultCharset if there is none. */
    Charset readBomAsCharset(Charset defaultCharset) throws IOException;
}
