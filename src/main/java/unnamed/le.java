package unnamed;

import java.io.IOException;

/**
 * A request body written by a subclass: a() is its length, b() its type, d() writes it.
 */
public abstract class le extends RequestBody {
    public le() {
        body = new okhttp3.RequestBody() {
            @Override
            public okhttp3.MediaType contentType() {
                MediaType type = b();
                return type == null ? null : type.type;
            }

            @Override
            public long contentLength() {
                return a();
            }

            @Override
            public void writeTo(okio.BufferedSink sink) throws IOException {
                d(new nd(sink));
            }
        };
    }

    public abstract long a();

    public abstract MediaType b();

    public abstract void d(nd sink) throws IOException;
}
