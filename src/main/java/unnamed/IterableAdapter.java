/*
 * Exposes an Iterable as an ItemSequence; iterator() asks the wrapped Iterable anew on each call.
 */
package unnamed;

import java.util.Iterator;

public final class IterableAdapter implements ItemSequence {
    public final Iterable items;

    public IterableAdapter(Iterable items) {
        this.items = items;
    }

    @Override
    public final Iterator iterator() {
        return items.iterator();
    }
}
