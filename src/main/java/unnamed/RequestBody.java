/*
 * A mutable holder whose body starts null until a factory such as RequestBodies.create assigns it.
 */
package unnamed;

/**
 * A request body; body is the okhttp3 form that is sent.
 */
public class RequestBody {
    public okhttp3.RequestBody body;
}
