package unnamed;

/**
 * A plan that has already failed. getResult and getFailure return the same stored result, and
 * cancel, createCall and retry throw.
 */
public final class FailedPlan implements RouteSelector {
    public final ConnectResult result;

    public FailedPlan(Throwable th) {
        // Flags 2 lack the value 4, so th is kept.
        this.result = new ConnectResult(this, th, 2);
    }

    @Override // unnamed.RouteSelector
    public final void cancel() {
        throw new IllegalStateException("unexpected cancel");
    }

    @Override // unnamed.RouteSelector
    public final Route createCall() {
        throw new IllegalStateException("unexpected call");
    }

    @Override // unnamed.RouteSelector
    public final ConnectResult getFailure() {
        return this.result;
    }

    @Override // unnamed.RouteSelector
    public final boolean isCanceled() {
        return false;
    }

    @Override // unnamed.RouteSelector
    public final ConnectResult getResult() {
        return this.result;
    }

    @Override // unnamed.RouteSelector
    public final RouteSelector retry() {
        throw new IllegalStateException("unexpected retry");
    }
}
