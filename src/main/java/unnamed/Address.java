package unnamed;

import java.net.ProxySelector;

/** Address of a server: its URL and the proxy selector for it. */
public final class Address {
    public final Deadline url;
    public final ProxySelector proxySelector;

    public Address(Deadline url, ProxySelector proxySelector) {
        this.url = url;
        this.proxySelector = proxySelector;
    }
}
