package unnamed;

/**
 * What a call is made on; OkHttpClient carries the real okhttp3 client behind it.
 */
public interface Transport {
}
