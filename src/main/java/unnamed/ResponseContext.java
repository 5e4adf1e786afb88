/*
 * Bridges socket callbacks to the main thread: each event is wrapped in a task tagged with
 * socketId and posted to the controller's handler, where the task drops it if the controller has
 * moved on. Opening triggers a resync, closing and failure clear the socket, and text is parsed as
 * JSON before it is posted. The second constructor only stores invitation fields and leaves target
 * null, so its socket callbacks cannot be used.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 0 listens to the realtime socket of one conversation for the controller (target) and posts
 * each event to the main thread; the three-value constructor holds a checked callback invitation.
 */
public final class ResponseContext {
    public ChatManager target;
    public int socketId;
    public String conversationId;
    public int expiresIn;
    public String conversationCode;
    public String joinUrl;

    public ResponseContext(ChatManager target, int socketId, String conversationId, byte kind) {
        this.target = target;
        this.socketId = socketId;
        this.conversationId = conversationId;
    }

    public ResponseContext(int expiresIn, String conversationCode, String joinUrl) {
        this.expiresIn = expiresIn;
        this.conversationCode = conversationCode;
        this.joinUrl = joinUrl;
    }

    public void onOpen(RealWebSocket socket, Response response) {
        target.mainHandler.post(new ReadyTask(this, socketId, (byte) 0));
    }

    public void onMessage(RealWebSocket socket, String text) {
        try {
            // Parsing happens on the socket's thread, so only valid JSON objects reach the main
            // thread.
            target.mainHandler.post(new ClientEventTask(this, socketId, conversationId, socket, new JSONObject(text)));
        } catch (JSONException error) {
            // Text that isn't valid JSON closes the socket with 1008, the RFC 6455
            // policy-violation code.
            socket.close(1008, "event_invalid");
        }
    }

    public void onClosing(RealWebSocket socket, int code, String reason) {
        // The peer's close is answered with the normal code 1000 before the controller is told.
        socket.close(1000, null);
        target.mainHandler.post(new ReadyTask(this, socketId, (byte) 1));
    }

    public void onFailure(RealWebSocket socket, Throwable error, Response response) {
        // A failure is handled like a close: the same kind 1 task clears the socket.
        target.mainHandler.post(new ReadyTask(this, socketId, (byte) 1));
    }
}
