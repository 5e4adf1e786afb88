/*
 * Walks source.items by position from index 0, rereading the array length on every check.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ElementIterator implements Iterator {
    public final Elements source;
    public int index;

    public ElementIterator(Elements source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return index < source.items.length;
    }

    @Override
    public Object next() {
        // Past the end it throws NoSuchElementException, as Iterator requires, rather than an
        // array index error.
        if (!hasNext()) throw new NoSuchElementException();
        return source.items[index++];
    }
}
