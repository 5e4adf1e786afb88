package unnamed;

/** A call as its route planner sees it. */
public final class RealCall {
    public volatile boolean canceled;
}
