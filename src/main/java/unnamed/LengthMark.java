/*
 * Records a start position for measuring how far a NestedLengthWriter has advanced since. The
 * three constructors fill different fields: a position with a bit count of 1 to 8, a standalone
 * 256-slot owner array, or a pool owner. getLength works only with the pool form.
 */
package unnamed;

public final class LengthMark {

    public final Object owner;
    public int pos;
    public int flags;

    public LengthMark(int pos, int bits) {
        owner = null;
        this.pos = pos;
        // Only the low three bits count; zero stands for a full eight.
        int p = bits & 0b111;
        // For example, bits 13 keeps 5, while bits 16 keeps 0, which is stored as 8.
        flags = p == 0 ? 8 : p;
    }

    public LengthMark() {
        // The owner is a fresh 256-slot array.
        final LengthMark[] hash = new LengthMark[(int) Math.pow(2, 8)];
        pos = 0;
        flags = 0;
        owner = hash;
    }

    public LengthMark(NestedLengthWriter pool) {
        this.owner = pool;
    }

    // Only valid while the pool is still at the level recorded in flags.
    public int getLength() {
        final NestedLengthWriter pool = (NestedLengthWriter) this.owner;

        // A mark read at a different nesting level than the one stored in flags throws.
        if (this.flags != pool.state.level) {
            throw new RuntimeException("BUG: Invalid call to getLength()");
        } else {
            // Length runs from pos to the pool's current position: pos 4 and position 10 give 6.
            return pool.position - this.pos;
        }
    }

}
