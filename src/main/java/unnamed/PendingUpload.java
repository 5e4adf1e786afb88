/*
 * The source data is final: conversation, uri, content type and byte size. The upload id, active
 * request, attempt count and progress are mutable and start as null or zero until the upload is
 * tracked.
 */
package unnamed;

import android.net.Uri;

// One photo or video on its way to a conversation.
public final class PendingUpload {
    public final Conversation conversation;
    public final Uri sourceUri;
    public final String contentType;
    public final long size;
    public String uploadId;
    public RealCall activeRequest;
    public int attempts;
    public int progress;

    public PendingUpload(Conversation conversation, Uri sourceUri, String contentType, long size) {
        this.conversation = conversation;
        this.sourceUri = sourceUri;
        this.contentType = contentType;
        this.size = size;
    }
}
