/*
 * A mutable fluent builder: each setter stores its value and returns this, and Request reads the
 * fields when it is built. The method defaults to GET with no body, and headers collect in an
 * okhttp3 builder.
 */
package unnamed;

/**
 * Collects url, method, headers and body for a Request.
 */
public class RequestBuilder {
    public String url;
    public String method = "GET";
    public RequestBody body;
    public okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    // Replaces any value already set under this name.
    public RequestBuilder header(String name, String value) {
        headers.set(name, value);
        return this;
    }

    public RequestBuilder method(String method, RequestBody body) {
        this.method = method;
        this.body = body;
        return this;
    }
}
