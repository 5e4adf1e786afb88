/*
 * A background task that runs one plan's TCP step and turns any throwable into a failed
 * ConnectResult with code 2. It hands the result to the finder's readyQueue.
 */
package unnamed;

/** Runs a plan's TCP step and posts the result to the finder, unless the finder dropped the plan meanwhile. */
public final class ConnectTask extends Task {
    public final Plan plan;
    public final ConnectionFinder finder;

    public ConnectTask(String name, Plan plan, ConnectionFinder finder) {
        super(name, true);
        this.plan = plan;
        this.finder = finder;
    }

    @Override
    public long runOnce() {
        ConnectResult result;
        try {
            result = plan.exchangeStreams();
        } catch (Throwable e) {
            result = new ConnectResult(plan, e, 2);
        }
        // Membership is checked only after the step finishes, so a plan removed while it was
        // connecting has its result discarded.
        if (finder.pendingConnects.contains(plan)) finder.readyQueue.add(result);
        return -1L;
    }
}
