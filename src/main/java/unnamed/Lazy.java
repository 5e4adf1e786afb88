/*
 * Computes the value from its Supplier on the first getValue call and caches it.
 */
package unnamed;

/**
 * A value made by the initializer on first use, once.
 */
public final class Lazy {
    public Supplier initializer;
    public Object value;

    public Lazy(Supplier initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            // Clearing the supplier marks the value as made, so a null result is also cached and
            // not recomputed.
            initializer = null;
        }
        return value;
    }
}
