package unnamed;

import java.net.ProxySelector;

/** Address of a server: its URL and the proxy selector for it. */
public final class d0 {
    public final Deadline url;
    public final ProxySelector g;

    public d0(Deadline url, ProxySelector g) {
        this.url = url;
        this.g = g;
    }
}
