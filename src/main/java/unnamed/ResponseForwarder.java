/*
 * Callback that holds one request's context and forwards a finished HTTP response to the
 * ChatManager as an API error tagged with requestId, unless the response reports that the request
 * was cancelled.
 */
package unnamed;

public final class ResponseForwarder {
    public final ChatManager dispatcher;
    public final boolean active;
    public final int requestId;
    public final Conversation source;
    public final Message responder;
    public final Attachment logger;

    public ResponseForwarder(ChatManager dispatcher, boolean active, int requestId, Conversation source, Message responder, Attachment logger) {
        this.dispatcher = dispatcher;
        this.active = active;
        this.requestId = requestId;
        this.source = source;
        this.responder = responder;
        this.logger = logger;
    }

    public final void onResponse(HttpResponse response) {
        // A cancelled request is dropped silently; every other response goes to postApiError,
        // including one whose error is null.
        if ("request_cancelled".equals(response.error)) return;
        dispatcher.postApiError(requestId, response);
    }

}
