package unnamed;

/** A call as its route planner sees it. */
public final class sd {
    public volatile boolean canceled;
}
