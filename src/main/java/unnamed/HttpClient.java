/*
 * Builds the underlying okhttp3 client once from a ClientConfig. Every timeout and the ping
 * interval are read as milliseconds, and the retry and redirect switches are copied across
 * unchanged.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * The app's client: an OkHttpClient whose real okhttp3 client is built from a ClientConfig.
 */
public final class HttpClient extends OkHttpClient {
    public static final MediaType jsonType = ApiClient.JSON_TYPE;

    public HttpClient(ClientConfig config) {
        super(config);
        client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS)
                .pingInterval(config.pingInterval, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(config.retryOnConnectionFailure)
                .followRedirects(config.followRedirects)
                .followSslRedirects(config.followSslRedirects)
                .build();
        // Keeps the same ping interval in the base-class field, so it can be read without the
        // okhttp3 client.
        pingIntervalMillis = config.pingInterval;
    }
}
