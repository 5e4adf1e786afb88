/*
 * Holds size key/value pairs packed into one Object array, two slots per pair.
 */
package unnamed;

/**
 * Keys and values by position: key i at array[2i], its value at array[2i+1].
 */
public class IndexedList {
    public int size;
    public Object[] array = new Object[0];

    public Object keyAt(int index) {
        // index << 1 is index * 2, so pair 3 starts at slot 6.
        return array[index << 1];
    }

    public Object valueAt(int index) {
        return array[(index << 1) + 1];
    }

    public Object setValueAt(int index, Object value) {
        Object old = valueAt(index);
        array[(index << 1) + 1] = value;
        return old;
    }

    // Later entries move down one position.
    public Object removeAt(int index) {
        Object old = valueAt(index);
        // Shifts the later pairs down by one pair; removing pair 1 of 3 moves slots 4–5 into slots
        // 2–3.
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        // Nulls the vacated last pair so the array no longer refers to its objects.
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }
}
