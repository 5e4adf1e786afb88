/*
 * Wraps a RealConnection that is already connected as a Plan that is ready at once, so the
 * connection is taken straight from handleSuccess with no connect, stream exchange, retry or
 * cancel step.
 */
package unnamed;

/**
 * A plan for a connection that is already established. It is terminal, and every call except
 * handleSuccess throws IllegalStateException.
 */
public final class ReusePlan implements Plan {
    public final RealConnection route;

    public ReusePlan(RealConnection route) {
        // Throws NullPointerException here if route is null.
        route.getClass();
        this.route = route;
    }

    @Override
    public ConnectResult exchangeStreams() {
        throw new IllegalStateException("already connected");
    }

    @Override
    public ConnectResult connect() {
        throw new IllegalStateException("already connected");
    }

    @Override
    public Plan retry() {
        throw new IllegalStateException("unexpected retry");
    }

    @Override
    public RealConnection handleSuccess() {
        return this.route;
    }

    @Override
    public boolean isReady() {
        // Reports ready without condition, because the connection already exists.
        return true;
    }

    @Override
    public void cancel() {
        throw new IllegalStateException("unexpected cancel");
    }
}
