/*
 * Base class for keyed tasks kept in a heap; subclasses supply execute.
 */
package unnamed;

/** An entry of TaskHeap, ordered by key; index is its heap slot, or -1 when not in the heap. */
public abstract class HeapNode {
    public long key;
    public int index = -1;

    public abstract void execute();
}
