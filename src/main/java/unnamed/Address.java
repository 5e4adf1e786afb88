/*
 * Pairs a request URL with the proxy selector for it; both fields are fixed once the object is
 * built.
 */
package unnamed;

import java.net.ProxySelector;

/** Address of a server: its URL and the proxy selector for it. */
public final class Address {
    public final RequestUrl url;
    public final ProxySelector proxySelector;

    public Address(RequestUrl url, ProxySelector proxySelector) {
        this.url = url;
        this.proxySelector = proxySelector;
    }
}
