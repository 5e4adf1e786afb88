/*
 * Wraps an okhttp3 response, copying the code, success flag and headers at construction and
 * exposing the body through this package's ResponseBody and BufferedSource types. Each call to
 * source makes a new wrapper over okhttp3's single body source, so all wrappers read from the same
 * stream. The connection field starts null and is assigned by callers.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A received response, read from okhttp3's; isSuccessful tells whether the code is 2xx. Closing it
 * closes the body.
 */
public final class Response implements Closeable {
    public final okhttp3.Response response;
    public final int code;
    public final boolean isSuccessful;
    public final Headers headers;
    public final ResponseBody body;
    public RealConnection connection;

    public Response(okhttp3.Response response) {
        this.response = response;
        code = response.code();
        isSuccessful = response.isSuccessful();
        headers = HeaderUtil.of(response.headers());
        okhttp3.ResponseBody real = response.body();
        // A response without an okhttp3 body leaves body null, so callers must check before
        // reading.
        body = real == null ? null : new ResponseBody() {
            @Override
            public MediaType contentType() {
                okhttp3.MediaType type = real.contentType();
                // A missing content type yields null rather than a wrapper.
                return type == null ? null : new MediaType(type);
            }

            @Override
            public long contentLength() {
                // okhttp3 returns -1 when the length is unknown.
                return real.contentLength();
            }

            @Override
            public BufferedSource source() {
                okio.BufferedSource source = real.source();
                return new BufferedSource() {
                    @Override
                    public InputStream inputStream() {
                        return source.inputStream();
                    }

                    @Override
                    public String decode(Charset charset) throws IOException {
                        // Reads every remaining byte and decodes it, so the body can be read this
                        // way only once.
                        return source.readString(charset);
                    }

                    @Override
                    public Charset readBomAsCharset(Charset defaultCharset) throws IOException {
                        // A byte order mark, if present, is consumed and chooses the charset;
                        // otherwise defaultCharset is returned.
                        return okhttp3.internal.Util.readBomAsCharset(source, defaultCharset);
                    }

                    @Override
                    public void close() throws IOException {
                        source.close();
                    }
                };
            }
        };
    }

    // The last value of the named header, or null.
    public static String header(Response response, String name) {
        return response.headers.get(name);
    }

    @Override
    public void close() {
        // Closing the okhttp3 response also closes its body and frees its connection.
        response.close();
    }
}
