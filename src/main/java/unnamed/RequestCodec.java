/*
 * Abstracts one HTTP exchange: writing request headers and body, flushing and finishing, reading
 * response headers, body and trailers, cancelling, and checking the connection for reuse.
 */
package unnamed;

import java.io.IOException;

public interface RequestCodec {

    Sink newSink(Request request, long contentLength);

    void writeRequestHeaders(Request request) throws IOException;

    void flushRequest();

    void finishRequest();

    ResponseBuilder readResponseHeaders(boolean expectContinue);

    long reportedContentLength(Response response);

    RawSource openResponseSource(Response response);

    Headers trailers();

    void cancel();

    RealConnection connection();

    StreamSocket socket();

    boolean isReusable();
}
