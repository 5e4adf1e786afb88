/*
 * Decides which media the messenger accepts. mediaKind maps a MIME type to image, video or none,
 * and the other methods add size caps and type agreement on top of it.
 */
package unnamed;

// Rules for messenger media: accepted types and sizes.
public final class MediaRules {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; the video cap is ten times that.
     */
    public static final long MAX_IMAGE_BYTES = 20L * 1024 * 1024;
    public static final long MAX_VIDEO_BYTES = 200L * 1024 * 1024;

    // 1 = image, 2 = video, 0 = not accepted.
    public static int mediaKind(String mime) {
        if ("image/jpeg".equals(mime) || "image/png".equals(mime) || "image/webp".equals(mime)) return 1;
        if ("video/mp4".equals(mime)) return 2;
        return 0;
    }

    // Returns the message to show, or null when the media may be sent.
    public static String validateMedia(String mime, long size) {
        int kind = mediaKind(mime);
        if (kind == 0) return "JPEG·PNG·WEBP 사진이나 MP4 영상만 보낼 수 있습니다.";
        // A size of zero or less means the size could not be read, so the file is refused.
        if (size <= 0) return "파일 크기를 확인할 수 없습니다.";
        // The caps are inclusive: exactly 20,971,520 bytes passes for an image, and one byte more
        // fails.
        if (size > (kind == 1 ? MAX_IMAGE_BYTES : MAX_VIDEO_BYTES)) return kind == 1 ? "사진은 20MB까지 보낼 수 있습니다." : "영상은 200MB까지 보낼 수 있습니다.";
        return null;
    }

    public static boolean isPlayable(String type, String mime, long size) {
        return "video".equals(type) && mediaKind(mime) == 2 && size > 0 && size <= MAX_VIDEO_BYTES;
    }

    // The attachment's type must agree with its content type, and it must carry a URL.
    public static boolean isValid(String type, String mime, String url) {
        // A type of "image" needs an image MIME type; any other type needs video/mp4.
        return mediaKind(mime) == ("image".equals(type) ? 1 : 2) && url != null && !url.isEmpty();
    }
}
