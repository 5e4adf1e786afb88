package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Client settings under their short names; a is the real okhttp3 client every call goes through.
 * y is the ping interval in ms, z the WebSocket close timeout in ms, A the smallest message to
 * compress.
 */
public class OkHttpClient implements Transport {
    public okhttp3.OkHttpClient a;
    public List b, c, r;
    public Object d, e, f, g, h, i, j, k, l, m, n, o, p, q, s, t, u, v, w, x, B, D;
    public TaskRunner C;
    public int y;
    public char z;
    public short A;

    public OkHttpClient(Builder builder) {
        a = builder.a; D = builder.b; b = builder.c; c = builder.d; d = builder.e; e = builder.f;
        f = builder.g; g = builder.h; h = builder.i; i = builder.j; j = builder.k; k = builder.l;
        l = builder.m; m = builder.n; n = builder.o; o = builder.p; p = builder.q; q = builder.r;
        r = builder.s; s = builder.t; t = builder.u_2; u = builder.v; v = builder.w; w = builder.x;
        x = builder.y; y = builder.z; z = (char) builder.A; A = builder.B; B = builder.C; C = builder.D;
    }

    public static class Builder {
        public okhttp3.OkHttpClient a;
        public List c = new ArrayList(), d = new ArrayList(), s;
        public Object b, e, f, g, h, i, j, k, l, m, n, o, p, q, r, t, u_2, v, w, x, y, C;
        public TaskRunner D;
        public int z;
        public int A = 60000;
        public short B = 1024;
    }
}
