package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Every setter returns this and keeps no value; g rejects a null unit.
 */
public final class NoOpTimeout extends wg {
    @Override
    public final wg d(long time) {
        return this;
    }

    @Override
    public final void f() {
    }

    @Override
    public final wg g(long duration, TimeUnit unit) {
        unit.getClass();
        return this;
    }
}
