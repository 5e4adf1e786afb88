/*
 * Both checks share common: the expected MIME type must match the media type of Content-Type,
 * Cache-Control must contain no-store, and the disposition must start with inline or attachment.
 */
package unnamed;

// Checks the headers of an attachment response before its body is used.
public final class AttachmentValidator {
    public static boolean isValidImage(int code, String mime, long size, String contentType, Object bodyType, String contentRange,
            String acceptRanges, String cacheControl, String disposition) {
        // An image must come as a plain 200 with no Content-Range, that is, as the full body.
        return code == 200 && contentRange == null && common(mime, contentType, cacheControl, disposition);
    }

    // The probe asks for bytes=0-0, so the answer must be a 206 for exactly that byte of the whole size.
    public static boolean isValidVideo(int code, String mime, long size, String contentType, Object bodyType, String contentRange,
            String acceptRanges, String cacheControl, String disposition) {
        // For size 5000, for example, Content-Range must be exactly "bytes 0-0/5000", and
        // Accept-Ranges must be bytes in any case.
        return code == 206 && ("bytes 0-0/" + size).equals(contentRange) && "bytes".equalsIgnoreCase(acceptRanges)
                && common(mime, contentType, cacheControl, disposition);
    }

    static boolean common(String mime, String contentType, String cacheControl, String disposition) {
        // Text after the first semicolon is cut and the rest trimmed, so "image/png; charset=x"
        // matches "IMAGE/PNG". The disposition prefix check is case-sensitive.
        return contentType != null && mime.equalsIgnoreCase(contentType.split(";")[0].trim())
                && cacheControl != null && cacheControl.contains("no-store")
                && disposition != null && (disposition.startsWith("inline") || disposition.startsWith("attachment"));
    }
}
