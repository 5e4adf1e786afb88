/*
 * Builds a RouteSelector over the address with a fresh RouteDatabase, then hands out plans one at
 * a time. Queued deferred plans are drained first, and after that each call builds a ConnectPlan
 * for the next proxy, aimed at the URL's host and port.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayDeque;

/** Gives connect plans for address: deferred plans first, then one per proxy of its route selector. */
public final class PlanProvider {
    public final Address address;
    public final RealCall call;
    public final RouteSelector routeSelector;
    public final ArrayDeque deferredPlans = new ArrayDeque();

    public PlanProvider(Address address, RealCall call) {
        this.address = address;
        this.call = call;
        this.routeSelector = new RouteSelector(address, new RouteDatabase(), call, true);
    }

    public boolean hasNext(RealConnection failedConnection) {
        return !deferredPlans.isEmpty() || routeSelector.hasMoreRoutes();
    }

    public Plan plan() {
        if (!deferredPlans.isEmpty()) return (Plan) deferredPlans.removeFirst();
        URI uri = address.url.url.uri();
        boolean tls = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
        // Each call uses up one proxy by advancing nextProxyIndex, so callers must check hasNext
        // before asking for a plan.
        Proxy proxy = (Proxy) routeSelector.proxies.get(routeSelector.nextProxyIndex++);
        return new ConnectPlan(proxy, new InetSocketAddress(uri.getHost(), port), tls);
    }
}
