/*
 * Wraps a varargs array of items; the array reference itself is stored, so it is not copied.
 */
package unnamed;

/**
 * A fixed sequence of items, walked by ElementIterator.
 */
public class Elements implements Sequence {
    public final Object[] items;

    public Elements(Object... items) {
        this.items = items;
    }
}
