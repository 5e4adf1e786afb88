/*
 * Applies the result of a background media check on the main thread. It carries the check's
 * generation, target conversation and any error text, plus the picked file's URI, type, size and
 * thumbnail. run either discards the result, shows the error, or installs it as the pending
 * attachment and refreshes the screen.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Main-thread end of the media check (MediaTask kind 0). A result for another generation or
 * conversation is dropped; an error is shown; otherwise the media waits in the composer as
 * activity.pendingMedia until it is sent or cancelled.
 */
public final class MediaCheckedTask implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final String error;
    public final String conversationId;
    public final Uri uri;
    public final String mime;
    public final long size;
    public final Bitmap thumbnail;

    public MediaCheckedTask(MainActivity activity, int generation, String error, String conversationId, Uri uri, String mime, long size, Bitmap thumbnail) {
        this.activity = activity;
        this.generation = generation;
        this.error = error;
        this.conversationId = conversationId;
        this.uri = uri;
        this.mime = mime;
        this.size = size;
        this.thumbnail = thumbnail;
    }

    @Override
    public void run() {
        ChatManager controller = activity.conversationController;
        Conversation conversation = activity.selectedConversation;
        // A result is stale if the generation moved or the user switched conversations; a check
        // from generation 3 arriving after the controller reached 4 is dropped.
        if (generation != controller.generation || conversation == null || !conversation.id.equals(conversationId)) {
            // The stale thumbnail will not be shown, so its pixel memory is freed here.
            if (thumbnail != null) thumbnail.recycle();
            return;
        }
        if (error != null) {
            // On error, no pending media is set, and the thumbnail is not shown.
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Replaces any earlier pending media; the upload targets the conversation that was just
        // checked.
        activity.pendingMedia = new PendingAttachment(generation, new PendingUpload(conversation, uri, mime, size), thumbnail);
        activity.refreshConversationView();
    }
}
