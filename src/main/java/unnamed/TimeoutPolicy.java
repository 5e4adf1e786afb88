/*
 * A class with no fields whose shared DEFAULT instance stands for the default policy.
 */
package unnamed;

public final class TimeoutPolicy {
    public static final TimeoutPolicy DEFAULT = new TimeoutPolicy();
}
