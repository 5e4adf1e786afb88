/*
 * Immutable value holding a stream address, the request headers to send with it, and the media id
 * and version it belongs to.
 */
package unnamed;

import java.util.Map;

// A video stream address with the headers the player must send.
public final class MediaUrl {
    public final String url;
    public final Map<String, String> headers;
    public final String mediaId;
    public final int version;

    public MediaUrl(String url, Map<String, String> headers, String mediaId, int version) {
        this.url = url;
        this.headers = headers;
        this.mediaId = mediaId;
        this.version = version;
    }
}
