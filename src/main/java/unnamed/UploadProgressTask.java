/*
 * Applies one progress reading, captured at construction, only if the generation and session are
 * still current.
 */
package unnamed;

// Shows the upload progress of a still-current upload.
public final class UploadProgressTask implements Runnable {
    public final ChatManager controller;
    public final int generation;
    public final PendingUpload session;
    public final long written;
    public final long total;

    public UploadProgressTask(ChatManager controller, int generation, PendingUpload session, long written, long total) {
        this.controller = controller;
        this.generation = generation;
        this.session = session;
        this.written = written;
        this.total = total;
    }

    @Override
    public void run() {
        if (controller.isCurrentUpload(generation, session)) {
            // Percent of total, truncated; for example, 512 of 2048 gives 25. total must be
            // nonzero, and the product is formed in long before the int cast.
            session.progress = (int) (written * 100 / total);
            controller.activity.refreshConversationView();
        }
    }
}
