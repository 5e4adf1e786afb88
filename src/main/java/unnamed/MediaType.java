/*
 * Wraps an okhttp3 MediaType and forwards the charset lookup and the text form to it.
 */
package unnamed;

import java.nio.charset.Charset;

/**
 * A content type such as "application/json; charset=utf-8".
 */
public final class MediaType {
    public final okhttp3.MediaType type;

    public MediaType(okhttp3.MediaType type) {
        this.type = type;
    }

    // The charset parameter, or null when there is none or it is not supported.
    public static Charset charset(MediaType mediaType) {
        return mediaType.type.charset();
    }

    @Override
    public String toString() {
        // Returns okhttp3's text form, including any parameters such as charset.
        return type.toString();
    }
}
