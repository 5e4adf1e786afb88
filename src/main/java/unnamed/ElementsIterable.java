/*
 * Adapts an Elements source to Java's Iterable so it can drive for-each loops; the same source
 * object is shared by every iterator.
 */
package unnamed;

import java.util.Iterator;

/**
 * Each iterator() call starts a fresh ElementIterator over the same source.
 */
public final class ElementsIterable implements Iterable, Sequence {
    public final Elements source;

    public ElementsIterable(Elements source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return new ElementIterator(this.source);
    }
}
