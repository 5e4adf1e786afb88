/*
 * An implementation that overrides neither method recurses between them until StackOverflowError.
 */
package unnamed;

/**
 * A function of no arguments; implementers override either get or call.
 */
public interface Supplier {
    default Object get() {
        return call();
    }

    default Object call() {
        return get();
    }
}
