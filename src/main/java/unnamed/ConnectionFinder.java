/*
 * Races connection attempts for a call and returns the first one that connects. execute() loops
 * while the provider has plans or attempts are still running, starting a new attempt at most every
 * 250 ms and otherwise waiting on readyQueue for a running attempt to report. Each launched
 * attempt runs as a ConnectTask on a queue from the dispatcher and stays in pendingConnects until
 * its result is taken off readyQueue. The first result with neither a next plan nor a throwable
 * cancels the others and is returned; IOExceptions are gathered onto the first one, and follow-up
 * plans go to the front of the provider's deferredPlans.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class ConnectionFinder implements ConnectionSource {
    public final PlanProvider client;
    public final TaskRunner dispatcher;
    /**
     * Deadline, in System.nanoTime() terms, before which no new attempt starts while one is still
     * running; the first pass starts an attempt whatever this holds, because pendingConnects is
     * empty then.
     */
    public long nextConnectNanos;
    public final CopyOnWriteArrayList pendingConnects;
    public final LinkedBlockingDeque readyQueue;

    public ConnectionFinder(PlanProvider client, TaskRunner dispatcher) {
        this.client = client;
        this.dispatcher = dispatcher;
        this.nextConnectNanos = Long.MIN_VALUE;
        this.pendingConnects = new CopyOnWriteArrayList<>();
        this.readyQueue = new LinkedBlockingDeque<>();
    }

    @Override
    public final RealConnection execute() {
        try {
            IOException firstException = null;
            try {
                while (!this.pendingConnects.isEmpty() || this.client.hasNext(null)) {
                    if (this.client.call.canceled) {
                        throw new IOException("Canceled");
                    }
                    PlanProvider routePlanner = this.dispatcher.routePlanner;
                    long now = System.nanoTime();
                    long waitNanos = nextConnectNanos - now;
                    ConnectResult connectResult;
                    // A new attempt starts only when none is running or the 250 ms stagger has
                    // passed; for example, 100 ms after the last start waitNanos is 150 ms and the
                    // loop polls readyQueue for up to that long.
                    if (!pendingConnects.isEmpty() && waitNanos > 0L) {
                        connectResult = null;
                    } else {
                        // Non-null only for a plan that was ready at once or failed while being
                        // built; a launched attempt yields null here and is picked up later from
                        // readyQueue.
                        connectResult = startConnect();
                        waitNanos = 250000000L;
                        nextConnectNanos = now + 250000000L;
                    }
                    if (connectResult == null) {
                        // wait for one of the running connect attempts to report back
                        if (!pendingConnects.isEmpty()
                                && (connectResult = (ConnectResult) readyQueue.poll(waitNanos, TimeUnit.NANOSECONDS)) != null) {
                            // Taking the plan out here keeps cancelPending from cancelling an
                            // attempt whose result was already consumed.
                            pendingConnects.remove(connectResult.plan);
                        } else {
                            connectResult = null;
                        }
                        if (connectResult == null) {
                            // Either nothing is running or the poll timed out, so the loop
                            // re-checks cancellation and the stagger before doing anything else.
                            continue;
                        }
                    }
                    boolean isReadyPlan = connectResult.nextPlan == null && connectResult.throwable == null;
                    if (isReadyPlan) {
                        // The losers are cancelled before the winner finishes; any retry plans
                        // they offer go to the back of deferredPlans.
                        cancelPending();
                        if (!connectResult.plan.isReady()) {
                            // A plan that reported success without being ready finishes connect()
                            // on this thread, and a failure or next plan from it falls through to
                            // the handling below.
                            connectResult = connectResult.plan.connect();
                        }
                        if (connectResult.nextPlan == null && connectResult.throwable == null) {
                            return connectResult.plan.handleSuccess();
                        }
                    }
                    Throwable throwable = connectResult.throwable;
                    if (throwable != null) {
                        if (!(throwable instanceof IOException)) {
                            // Anything other than an IOException ends the search at once and
                            // leaves through rethrowUnchecked unchanged.
                            throw throwable;
                        }
                        if (firstException == null) {
                            firstException = (IOException) throwable;
                        } else {
                            Exceptions.addSuppressed(firstException, throwable);
                        }
                    }
                    Plan nextPlan = connectResult.nextPlan;
                    if (nextPlan != null) {
                        // addFirst makes the follow-up plan the next one the provider hands out,
                        // ahead of older deferred plans.
                        client.deferredPlans.addFirst(nextPlan);
                    }
                }
            } finally {
                // Runs on return and on throw alike, so no attempt is left running once execute()
                // exits.
                cancelPending();
            }
            // Reached only when plans run out without a winner; the first IOException carries
            // every later one as suppressed.
            throw firstException;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final void cancelPending() {
        // The CopyOnWriteArrayList iterator walks a snapshot, so attempts removed or added
        // meanwhile don't disturb the loop; clear() afterwards empties the live list.
        Iterator iterator = this.pendingConnects.iterator();
        while (iterator.hasNext()) {
            Plan plan = (Plan) iterator.next();
            plan.cancel();
            Plan retryPlan = plan.retry();
            if (retryPlan != null) {
                this.client.deferredPlans.addLast(retryPlan);
            }
        }
        this.pendingConnects.clear();
    }

    @Override
    public final PlanProvider getClient() {
        return this.client;
    }

    /**
     * Builds at most one plan. A throwing plan() is wrapped in a FailedPlan so its error comes
     * back as that plan's result rather than escaping.
     */
    public final ConnectResult startConnect() {
        PlanProvider provider = this.client;
        if (provider.hasNext(null)) {
            Plan plan;
            try {
                plan = provider.plan();
            } catch (Throwable th) {
                plan = new FailedPlan(th);
            }
            if (plan.isReady()) {
                return new ConnectResult(plan, null, 6);
            }
            if (plan instanceof FailedPlan) {
                return ((FailedPlan) plan).result;
            }
            this.pendingConnects.add(plan);
            String str = Util.namePrefix + " connect " + provider.address.url.describe();
            // The task is named from the address URL and scheduled with no delay; it gets this
            // finder along with the plan.
            dispatcher.newQueue().schedule(new ConnectTask(str, plan, this), 0L);
        }
        return null;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred at the call site, so a checked Throwable passes the compiler unchecked;
        // the RuntimeException return type lets callers write throw rethrowUnchecked(...).
        throw (T) thrown;
    }
}
