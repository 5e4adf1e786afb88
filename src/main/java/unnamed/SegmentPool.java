/*
 * A static free list of segments chained through next, guarded by the class lock. take reuses the
 * head or allocates a new Segment; recycle clears a segment and pushes it unless the pool is full.
 */
package unnamed;

/**
 * Keeps up to 64 KiB of unused segments for reuse.
 */
public final class SegmentPool {
    private static Segment next;
    private static int byteCount;

    public static synchronized Segment take() {
        Segment result = next;
        if (result == null) return new Segment();
        next = result.next;
        result.next = null;
        byteCount -= Segment.SIZE;
        return result;
    }

    public static synchronized void recycle(Segment segment) {
        // 65536 bytes is 8 segments of 8192, so a ninth recycled segment is dropped.
        if (byteCount >= 65536) return;
        segment.pos = segment.limit = 0;
        segment.prev = null;
        segment.next = next;
        next = segment;
        byteCount += Segment.SIZE;
    }
}
