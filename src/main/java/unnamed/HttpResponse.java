/*
 * Carries the outcome of one request: a status code and an error string, both set at construction.
 */
package unnamed;

// A request's result: the HTTP status (0 when no response arrived) and the error code (for ResponseHandlerTask type 0, the body).
public final class HttpResponse {
    public final int status;
    public final String error;

    public HttpResponse(int status, String error) {
        this.status = status;
        this.error = error;
    }
}
