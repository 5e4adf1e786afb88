package unnamed;

public final class CharSequences {
    public static CharSequence trim(String text) {
        return TextUtil.trim(text);
    }
}
