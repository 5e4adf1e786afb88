/*
 * An immutable triple whose three references are fixed at construction; the PendingUpload inside
 * stays mutable, so its progress and attempts change as seen through this holder.
 */
package unnamed;

import android.graphics.Bitmap;

// A checked attachment waiting in the composer: its request key, the upload to dispatch and its thumbnail.
public final class PendingAttachment {
    public final int requestKey;
    public final PendingUpload upload;
    public final Bitmap preview;

    public PendingAttachment(int requestKey, PendingUpload upload, Bitmap preview) {
        this.requestKey = requestKey;
        this.upload = upload;
        this.preview = preview;
    }
}
