/*
 * The write position and the nesting level are public and mutable, so callers advance and nest
 * them directly; each writer gets one Stack that is never replaced.
 */
package unnamed;

/**
 * A write position and the depth of nested length-prefixed parts being written.
 */
public class NestedLengthWriter {
    public int position;
    public final Stack state = new Stack();

    public static final class Stack {
        public int level;
    }
}
