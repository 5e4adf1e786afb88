/*
 * Mutable settings for one request, tied to a TaskRunner client; the cache and timeout policies
 * start at DEFAULT, while requestBody and userAgent start null and retryCount 0.
 */
package unnamed;

public final class RequestConfig {
    public SmsState requestBody;
    public String userAgent;
    public int retryCount;
    public final TaskRunner client;
    public CachePolicy cachePolicy;
    public TimeoutPolicy timeoutPolicy;

    public RequestConfig(TaskRunner client) {
        this.client = client;
        this.cachePolicy = CachePolicy.DEFAULT;
        this.timeoutPolicy = TimeoutPolicy.DEFAULT;
    }
}
