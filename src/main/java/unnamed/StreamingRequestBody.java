/*
 * Adapts the subclass's contentLength, contentType and writeTo into the okhttp3.RequestBody stored
 * in the inherited body field. okhttp3 then calls back into the subclass each time it needs one of
 * these.
 */
package unnamed;

import java.io.IOException;

/**
 * A request body written by a subclass: contentLength() is its length, contentType() its type,
 * writeTo() writes it.
 */
public abstract class StreamingRequestBody extends RequestBody {
    public StreamingRequestBody() {
        body = new okhttp3.RequestBody() {
            @Override
            public okhttp3.MediaType contentType() {
                MediaType type = StreamingRequestBody.this.contentType();
                // A null MediaType from the subclass reaches okhttp3 as null; otherwise the
                // wrapped okhttp3 type is passed.
                return type == null ? null : type.type;
            }

            @Override
            public long contentLength() {
                return StreamingRequestBody.this.contentLength();
            }

            @Override
            public void writeTo(okio.BufferedSink sink) throws IOException {
                // Every write wraps okhttp3's sink in a new RequestBodySink before handing it to
                // the subclass.
                StreamingRequestBody.this.writeTo(new RequestBodySink(sink));
            }
        };
    }

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract void writeTo(RequestBodySink sink) throws IOException;
}
