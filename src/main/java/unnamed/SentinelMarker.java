/*
 * kind is a byte label fixed at construction and never changed.
 */
package unnamed;

/**
 * A unique marker value, told apart by identity; kind names it.
 */
public final class SentinelMarker {
    public final byte kind;

    public SentinelMarker(byte kind) {
        this.kind = kind;
    }
}
