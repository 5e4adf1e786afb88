package unnamed;

/**
 * Used when no back handler is added; target is the ConnectionHolder whose client runs.
 */
public final class DefaultBackHandler {
    public final Object target;

    public DefaultBackHandler(Object target) {
        this.target = target;
    }
}
