/*
 * Pairs the ChatManager with one PendingUpload and does nothing else.
 */
package unnamed;

// Where an upload body reads from: the controller's content resolver and the upload's source URI.
public final class UploadSource {
    public final ChatManager controller;
    public final PendingUpload session;

    public UploadSource(ChatManager controller, PendingUpload session) {
        this.controller = controller;
        this.session = session;
    }
}
