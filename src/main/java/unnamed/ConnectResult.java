/*
 * Immutable outcome of one connection attempt: the plan that ran, an optional follow-up plan and
 * an optional failure. equals, hashCode and toString are all built from those three fields.
 */
package unnamed;

public final class ConnectResult {
    public final Plan plan;
    public final Plan nextPlan;
    public final Throwable throwable;

    public ConnectResult(Plan plan, ConnectPlan nextPlan, Throwable throwable) {
        this.plan = plan;
        this.nextPlan = nextPlan;
        this.throwable = throwable;
    }

    /** Bit 4 of {@code flags} drops the throwable. */
    public ConnectResult(Plan plan, Throwable th, int flags) {
        // The flag form always leaves nextPlan null and tests only the value 4. FailedPlan passes
        // 2, and 2 & 4 is 0, so its throwable is kept.
        this(plan, null, (flags & 4) != 0 ? null : th);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectResult)) {
            return false;
        }
        ConnectResult connectResult = (ConnectResult) other;
        if (!ValueEquality.areEqual(this.plan, connectResult.plan)) {
            return false;
        }
        if (!ValueEquality.areEqual(this.nextPlan, connectResult.nextPlan)) {
            return false;
        }
        if (!ValueEquality.areEqual(this.throwable, connectResult.throwable)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // plan is dereferenced with no null check, so hashing needs a non-null plan; a null
        // nextPlan or throwable adds 0. The multiplier 31 mixes the three hashes in field order.
        int hc = this.plan.hashCode() * 31;
        Plan nextPlan = this.nextPlan;
        int hc2 = (hc + (nextPlan == null ? 0 : nextPlan.hashCode())) * 31;
        Throwable throwable = this.throwable;
        return hc2 + (throwable != null ? throwable.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ConnectResult(plan=" + this.plan + ", nextPlan=" + this.nextPlan + ", throwable=" + this.throwable + ")";
    }
}
