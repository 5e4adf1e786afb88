package unnamed;

public final class x0 {
    public static void d(long size, long offset, long byteCount) {
        ValueEquality.checkOffsetAndCount(size, offset, byteCount);
    }
}
