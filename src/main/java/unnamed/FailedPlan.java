package unnamed;

/**
 * A plan that has already failed. exchangeStreams and connect return the same stored result, and
 * cancel, handleSuccess and retry throw.
 */
public final class FailedPlan implements Plan {
    public final ConnectResult result;

    public FailedPlan(Throwable th) {
        // Flags 2 lack the value 4, so th is kept.
        this.result = new ConnectResult(this, th, 2);
    }

    @Override // unnamed.Plan
    public final void cancel() {
        throw new IllegalStateException("unexpected cancel");
    }

    @Override // unnamed.Plan
    public final RealConnection handleSuccess() {
        throw new IllegalStateException("unexpected call");
    }

    @Override // unnamed.Plan
    public final ConnectResult connect() {
        return this.result;
    }

    @Override // unnamed.Plan
    public final boolean isReady() {
        return false;
    }

    @Override // unnamed.Plan
    public final ConnectResult exchangeStreams() {
        return this.result;
    }

    @Override // unnamed.Plan
    public final Plan retry() {
        throw new IllegalStateException("unexpected retry");
    }
}
