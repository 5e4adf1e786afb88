package unnamed;

/**
 * A request's url.
 */
public final class RequestUrl {
    public final okhttp3.HttpUrl url;

    public RequestUrl(okhttp3.HttpUrl url) {
        this.url = url;
    }

    // The url without user info, path, query or fragment, as shown in names and logs.
    public String describe() {
        return url.redact();
    }
}
