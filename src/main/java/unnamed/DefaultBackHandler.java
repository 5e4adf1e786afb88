/*
 * Stores one untyped target reference and has no behavior of its own.
 */
package unnamed;

/**
 * Used when no back handler is added; target is the BackDispatcherHolder whose fallbackAction runs.
 */
public final class DefaultBackHandler {
    public final Object target;

    public DefaultBackHandler(Object target) {
        this.target = target;
    }
}
