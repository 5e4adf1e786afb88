package unnamed;

/**
 * A request's url.
 */
public final class Deadline {
    public final okhttp3.HttpUrl url;

    public Deadline(okhttp3.HttpUrl url) {
        this.url = url;
    }

    // The url without user info, path, query or fragment, as shown in names and logs.
    public String describe() {
        return url.redact();
    }
}
