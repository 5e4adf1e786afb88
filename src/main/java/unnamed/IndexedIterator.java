/*
 * Walks an IndexedList by position, returning keys when kind is 0 and values otherwise. The bound
 * is the list size read at construction, so hasNext compares against that snapshot. After remove
 * deletes the entry that next last returned, it steps both index and size back. The element that
 * shifted down into that slot is then returned next.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator, Sequence {
    public byte kind;
    public int index;
    public int size;
    public IndexedList source;
    public boolean canRemove;

    public IndexedIterator(IndexedList list, byte kind) {
        this(list.size);
        this.kind = kind;
        switch (kind) {
        case 0:
                this.source = list;
        default:
            this.source = list;
        }
    }

    /**
     * Sets only the bound. Here kind stays 0 and source stays null.
     */
    public IndexedIterator(int size) {
        this.size = size;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            int position = this.index;
            byte kind = this.kind;
            IndexedList list = this.source;
            Object element;
            switch (kind) {
            case 0:
                element = list.keyAt(position);
                break;
            default:
                element = list.valueAt(position);
            }

            this.index++;
            // Allows exactly one remove for the element just returned.
            this.canRemove = true;
            return element;
        }
    }

    @Override
    public void remove() {
        if (this.canRemove) {
            // Example: after next returned position 2, index is 3. This line sets it back to 2 and
            // removes position 2.
            int position = --this.index;
            byte kind = this.kind;
            IndexedList list = this.source;
            switch (kind) {
            case 0:
                list.removeAt(position);
                break;
            default:
                list.removeAt(position);
            }

            this.size--;
            this.canRemove = false;
        } else {
            // Reached when next was not called first, or when the element was already removed.
            Assert.requireFailed("Call next() before removing an element.");
        }

    }
}
