/*
 * A fixed 8192-byte array plus the offsets pos and limit, which SegmentPool resets to 0. The next
 * and prev links let pop and push splice segments in and out of a ring.
 */
package unnamed;

/**
 * A piece of a Buffer. Segments of one buffer form a circular doubly linked list.
 */
public final class Segment {
    public static final int SIZE = 8192;
    public final byte[] data = new byte[SIZE];
    public int pos;
    public int limit;
    public Segment next;
    public Segment prev;

    /** Unlinks this segment and returns the one after it, or null if it was the only one. */
    public Segment pop() {
        // The result is read before unlinking, because the lines below set next to null.
        Segment result = next != this ? next : null;
        prev.next = next;
        next.prev = prev;
        next = null;
        prev = null;
        return result;
    }

    /** Links segment after this one and returns it. */
    public Segment push(Segment segment) {
        segment.prev = this;
        segment.next = next;
        // This segment must already be linked; a lone segment must point next and prev at itself
        // first, or next.prev throws.
        next.prev = segment;
        next = segment;
        return segment;
    }
}
