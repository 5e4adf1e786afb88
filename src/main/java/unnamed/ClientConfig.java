/*
 * Plain holder for timeout, ping and redirect settings, laid over the OkHttpClient.Builder it
 * extends; it has no logic of its own.
 */
package unnamed;

/**
 * Settings HttpClient builds its okhttp3 client from; durations are in milliseconds.
 */
public final class ClientConfig extends OkHttpClient.Builder {
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;
    public int pingInterval;
    public boolean retryOnConnectionFailure;
    public boolean followRedirects;
    public boolean followSslRedirects;
}
