package unnamed;

/**
 * A selector for a route that is already established. It is terminal, and every call except
 * getRoute throws IllegalStateException.
 */
public final class SingleRouteSelector implements RouteSelector {
    public final Route route;

    public SingleRouteSelector(Route route) {
        // Throws NullPointerException here if route is null.
        route.getClass();
        this.route = route;
    }

    @Override
    public ConnectResult exchangeStreams() {
        throw new IllegalStateException("already connected");
    }

    @Override
    public ConnectResult newCodec() {
        throw new IllegalStateException("already connected");
    }

    @Override
    public RouteSelector retry() {
        throw new IllegalStateException("unexpected retry");
    }

    @Override
    public Route getRoute() {
        return this.route;
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    @Override
    public void cancel() {
        throw new IllegalStateException("unexpected cancel");
    }
}
