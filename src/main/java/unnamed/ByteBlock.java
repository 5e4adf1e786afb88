/*
 * A ByteString with no added state or behaviour, built from the given bytes.
 */
package unnamed;

public class ByteBlock extends ByteString {
    public ByteBlock(byte[] data) {
        super(data);
    }
}
