/*
 * EMPTY is a shared zero-length value; data keeps the caller's array as given, not copied.
 */
package unnamed;

/**
 * Immutable bytes; utf8 caches their text once known.
 */
public class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);
    public final byte[] data;
    public String utf8;

    public ByteString(byte[] data) {
        this.data = data;
    }
}
