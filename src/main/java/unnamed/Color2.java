package unnamed;

public class Color2 extends ByteString {
    public static final Color2 EMPTY = new Color2(new byte[0]);

    public Color2(byte[] data) {
        super(data);
    }
}
