/*
 * A factory that wraps okhttp3 string bodies in this package's RequestBody; EMPTY is a shared
 * zero-length body with no content type.
 */
package unnamed;

public final class RequestBodies {
    public static final RequestBody EMPTY = create("", null);

    // The content is encoded in the type's charset, or UTF-8 when it names none.
    public static RequestBody create(String content, MediaType type) {
        RequestBody requestBody = new RequestBody();
        // A null MediaType is passed on as null, so the body carries no Content-Type.
        requestBody.body = okhttp3.RequestBody.create(content, type == null ? null : type.type);
        return requestBody;
    }
}
