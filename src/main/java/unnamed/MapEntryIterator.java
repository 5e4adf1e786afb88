/*
 * Walks an IndexedList by position and returns itself as every Map.Entry, so each entry is a live
 * view of whatever slot index points at, not a saved pair. next moves index forward and marks the
 * entry valid. remove deletes that slot through removeAt and leaves no current entry until the
 * next call to next. The entry methods go through Assert.illegalState when no entry is current.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public boolean entryValid;
    public int index;
    public int lastIndex;
    public final IndexedList map;

    public MapEntryIterator(IndexedList map) {
        this.map = map;
        // lastIndex is read from size once here, and after that only remove changes it. For an
        // empty map it is -1, so hasNext is false at once.
        this.lastIndex = map.size - 1;
        // Starting at -1 makes the first next land on slot 0.
        this.index = -1;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object o) {
        if (!this.entryValid) {
            Assert.illegalState("This container does not support retaining Map.Entry objects");
            return false;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        return ValueEquality.areEqual(entry.getKey(), this.map.keyAt(this.index)) && ValueEquality.areEqual(entry.getValue(), this.map.valueAt(this.index));
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        if (this.entryValid) {
            return this.map.keyAt(this.index);
        }
        Assert.illegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        if (this.entryValid) {
            return this.map.valueAt(this.index);
        }
        Assert.illegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        // With size 3, lastIndex is 2, so next succeeds from index -1, 0 and 1, and hasNext turns
        // false once index reaches 2.
        return this.index < this.lastIndex;
    }

    @Override // java.util.Map.Entry
    public final int hashCode() {
        if (this.entryValid) {
            Object key = this.map.keyAt(this.index);
            Object value = this.map.valueAt(this.index);
            // Follows the Map.Entry hash rule: the key hash XOR the value hash, with 0 standing in
            // for null.
            return (key == null ? 0 : key.hashCode()) ^ (value != null ? value.hashCode() : 0);
        }
        Assert.illegalState("This container does not support retaining Map.Entry objects");
        return 0;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.index++;
        this.entryValid = true;
        return this;
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (!this.entryValid) {
            throw new IllegalStateException();
        }
        this.map.removeAt(this.index);
        // Both counters drop by one, so lastIndex - index (the number of next calls left) is
        // unchanged. For example, index 1 and lastIndex 2 become 0 and 1, which still allows one
        // more next.
        this.index--;
        this.lastIndex--;
        // A second remove without a next in between throws IllegalStateException.
        this.entryValid = false;
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object value) {
        if (this.entryValid) {
            return this.map.setValueAt(this.index, value);
        }
        Assert.illegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Map.Entry
    public final String toString() {
        return getKey() + "=" + getValue();
    }
}
