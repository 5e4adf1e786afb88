/*
 * Copies a Builder's settings into a client object that implements Transport. RealCall later takes
 * the wrapped okhttp3 client from it to make the real calls, so client must be set on the builder
 * before construction. The other fields are only carried along.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Client settings; client is the real okhttp3 client every call goes through. The settings that
 * nothing here reads keep their short names. Durations are in milliseconds.
 */
public class OkHttpClient implements Transport {
    public okhttp3.OkHttpClient client;
    public List b, c, protocols;
    public Object eventListener, e, f, g, h, i, j, k, l, m, n, o, p, q, s, t, u, v, w, x, B, D;
    public TaskRunner taskRunner;
    public int pingIntervalMillis;
    public char webSocketCloseTimeout;
    public short minWebSocketMessageToCompress;

    /**
     * Each field mostly takes the builder field one letter after it (b from c, e from f, q from
     * r), while D comes from b and B from C, so renaming either side must keep this mapping.
     */
    public OkHttpClient(Builder builder) {
        client = builder.client; D = builder.b; b = builder.c; c = builder.d; eventListener = builder.eventListener; e = builder.f;
        f = builder.g; g = builder.h; h = builder.i; i = builder.j; j = builder.k; k = builder.l;
        l = builder.m; m = builder.n; n = builder.o; o = builder.p; p = builder.q; q = builder.r;
        protocols = builder.protocols; s = builder.t; t = builder.u_2; u = builder.v; v = builder.w; w = builder.x;
        // The cast to char keeps only the low 16 bits, so the timeout field holds 0 to 65535; the
        // default of 60000 fits.
        x = builder.y; pingIntervalMillis = builder.pingIntervalMillis; webSocketCloseTimeout = (char) builder.webSocketCloseTimeout;
        minWebSocketMessageToCompress = builder.minWebSocketMessageToCompress; B = builder.C; taskRunner = builder.taskRunner;
    }

    public static class Builder {
        public okhttp3.OkHttpClient client;
        public List c = new ArrayList(), d = new ArrayList(), protocols;
        public Object b, eventListener, f, g, h, i, j, k, l, m, n, o, p, q, r, t, u_2, v, w, x, y, C;
        public TaskRunner taskRunner;
        public int pingIntervalMillis;
        /**
         * A default close timeout of 60000 ms, which is narrowed to char when the client is built.
         */
        public int webSocketCloseTimeout = 60000;
        /**
         * A default of 1024, kept as a short, so this field holds at most 32767.
         */
        public short minWebSocketMessageToCompress = 1024;
    }
}
