/*
 * Holds the route-selection state for one Address. The constructor asks the address's
 * ProxySelector once for the proxies of the URL's URI and stores them as an unmodifiable list.
 * hasMoreRoutes compares nextProxyIndex against that list and also checks deferredRoutes, which
 * starts empty, as does inetSocketAddresses.
 */
package unnamed;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class RouteSelector {
    public final RouteDatabase routeDatabase;

    public final boolean fastFallback;

    public final Address address;

    /**
     * Starts as EmptyList, but the constructor always replaces it with a list holding at least one
     * proxy.
     */
    public List proxies;

    public int nextProxyIndex;

    public List inetSocketAddresses;

    public final ArrayList deferredRoutes;

    public RouteSelector(Address address, RouteDatabase routeDatabase, RealCall call, boolean fastFallback) {
        List selectedProxies;
        // This throws if routeDatabase is null.
        routeDatabase.getClass();
        this.address = address;
        this.routeDatabase = routeDatabase;
        this.fastFallback = fastFallback;
        this.proxies = EmptyList.INSTANCE;
        this.inetSocketAddresses = EmptyList.INSTANCE;
        this.deferredRoutes = new ArrayList();
        URI uri = address.url.url.uri();
        // With no host in the URI, or when the selector returns null or an empty list, NO_PROXY is
        // used. This way there is always at least one proxy to try.
        if (uri.getHost() == null) {
            selectedProxies = Util.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
        } else {
            ProxySelector proxySelector = address.proxySelector;
            List<Proxy> proxiesOrNull = proxySelector.select(uri);
            boolean hasProxies = true;
            if (proxiesOrNull == null || proxiesOrNull.isEmpty()) {
                hasProxies = false;
            }
            if (hasProxies) {
                // Copied into a new list, so later changes to the selector's returned list do not
                // reach this selector.
                selectedProxies = Util.immutableList(proxiesOrNull);
            } else {
                selectedProxies = Util.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
            }
        }
        this.proxies = selectedProxies;
        // Example: a selector returning two proxies gives a list of size 2, so hasMoreRoutes stays
        // true until nextProxyIndex reaches 2 and deferredRoutes is empty.
        this.nextProxyIndex = 0;
    }

    /**
     * Routes remain while untried proxies or deferred routes are left.
     */
    public final boolean hasMoreRoutes() {
        return this.nextProxyIndex < this.proxies.size() || !this.deferredRoutes.isEmpty();
    }
}
