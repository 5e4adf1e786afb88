package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Every setter returns this and keeps no value; timeout rejects a null unit.
 */
public final class NoOpTimeout extends Timeout {
    @Override
    public final Timeout deadlineNanoTime(long time) {
        return this;
    }

    @Override
    public final void throwIfReached() {
    }

    @Override
    public final Timeout timeout(long duration, TimeUnit unit) {
        unit.getClass();
        return this;
    }
}
