/*
 * Carries the manager as a plain Object, so callers must cast it before use.
 */
package unnamed;

/**
 * The SmsManager of the default SMS subscription, or null when none is set.
 */
public final class SubscriptionHolder {
    public final Object manager;

    public SubscriptionHolder(Object manager) {
        this.manager = manager;
    }
}
