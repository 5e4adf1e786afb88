/*
 * Fails a pending upload when its event fires. The error text comes from the response stored at
 * construction, not from the response passed to onEvent. That text goes, with the request id and
 * upload, to ChatManager.failUpload.
 */
package unnamed;

public final class RequestFailureHandler implements Listener {
    public final ChatManager client;
    public final int requestId;
    public final PendingUpload upload;
    public final HttpResponse error;

    public RequestFailureHandler(ChatManager chatManager, int requestId, PendingUpload upload, HttpResponse response) {
        this.client = chatManager;
        this.requestId = requestId;
        this.upload = upload;
        this.error = response;
    }

    @Override
    public void onEvent(HttpResponse response) {
        String message = ChatManager.errorMessage(error.error);
        client.failUpload(requestId, upload, message);
    }
}
