package unnamed;

import java.util.Iterator;

/**
 * Each iterator() call starts a fresh ElementIterator over the same source.
 */
public final class ChainIterable implements Iterable, Sequence {
    public final Elements source;

    public ChainIterable(Elements source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return new ElementIterator(this.source);
    }
}
