package unnamed;

/**
 * Fails request requestId with user-facing text derived from the error captured at construction.
 */
public final class RequestFailureHandler implements Listener {
    public final ChatManager client;
    public final int requestId;
    public final ActiveSession listener;
    public final TaskQueue error;

    public RequestFailureHandler(ChatManager chatManager, int requestId, ActiveSession webSocketListener, TaskQueue response) {
        this.client = chatManager;
        this.requestId = requestId;
        this.listener = webSocketListener;
        this.error = response;
    }

    @Override
    public void onEvent(TaskQueue response) {
        // The response passed to onEvent is ignored; the stored error supplies the message.
        String message = ChatManager.errorMessageFor((String) error.message);
        client.failRequest(requestId, listener, message);
    }
}
