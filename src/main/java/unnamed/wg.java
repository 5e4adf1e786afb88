package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Timeout settings: d sets a deadline, f checks it, g sets a timeout.
 */
public abstract class wg {
    public abstract wg d(long deadlineNanoTime);

    public abstract void f();

    public abstract wg g(long timeout, TimeUnit unit);
}
