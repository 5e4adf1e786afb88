/*
 * Builds an immutable okhttp3 request from a RequestBuilder and keeps url, headers and body views
 * of it. newBuilder copies the request back into a mutable Builder, so a changed copy can be made
 * without touching this one.
 */
package unnamed;

/**
 * A built request; request is the okhttp3 form that is sent. A ws: or wss: url becomes http: or
 * https:, as okhttp3 opens WebSockets over those.
 */
public final class Request {
    public final okhttp3.Request request;
    public final RequestUrl url;
    public final Headers headers;
    public final RequestBody body;

    public Request(RequestBuilder builder) {
        // okhttp3 refuses a null url and a method that doesn't fit the body, such as GET with a
        // body, and throws at build time.
        request = new okhttp3.Request.Builder().url(builder.url).headers(builder.headers.build())
                .method(builder.method, builder.body == null ? null : builder.body.body).build();
        url = new RequestUrl(request.url());
        headers = HeaderUtil.of(request.headers());
        body = builder.body;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = request.url().toString();
        builder.method = request.method();
        // The body object is shared with the copy by reference.
        builder.body = body;
        // The copy gets its own headers builder, filled from this request's headers, so adding
        // headers to the copy leaves this request as it was.
        builder.headers = request.headers().newBuilder();
        return builder;
    }

    public static final class Builder extends RequestBuilder {
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        // Adds a value, keeping those already set under this name.
        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }
    }
}
