/*
 * Wraps one request on the okhttp3 client taken from the Transport. A normal call is created at
 * construction and enqueued asynchronously, and its result is forwarded to an
 * SmsConversationStore. A WebSocket call has no okhttp3 Call and opens the socket during enqueue
 * instead.
 */
package unnamed;

import java.io.IOException;

/**
 * One call on the real okhttp3 client. For a WebSocket upgrade, enqueue opens the socket through
 * okhttp3 instead, which then reports to the socket's listener.
 */
public final class RealCall {
    public final okhttp3.OkHttpClient client;
    public final Request request;
    public final okhttp3.Call call;
    // Set to the call's canceled state before a failure is reported.
    public boolean canceled;

    public RealCall(Transport transport, Request request, boolean forWebSocket) {
        // The transport must be this package's OkHttpClient; any other Transport fails this cast
        // with ClassCastException.
        this.client = ((OkHttpClient) transport).client;
        this.request = request;
        // call stays null for WebSockets, and enqueue, cancel and close all branch on that.
        this.call = forWebSocket ? null : client.newCall(request.request);
    }

    public void enqueue(SmsConversationStore callback) {
        if (call == null) {
            // okhttp3 adds the upgrade headers itself and refuses a request that already names
            // the extensions.
            WebSocketConnection socket = (WebSocketConnection) callback.source;
            socket.socket = client.newWebSocket(request.request.newBuilder().removeHeader("Sec-WebSocket-Extensions").build(), socket.holder);
            return;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                canceled = c.isCanceled();
                // okhttp3 runs these callbacks on its dispatcher threads, not on the thread that
                // called enqueue.
                callback.handleFailure(RealCall.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) {
                callback.handleResponse(RealCall.this, new Response(response));
            }
        });
    }

    public void cancel() {
        // A WebSocket call has no okhttp3 Call, so there is nothing to cancel and this does
        // nothing.
        if (call != null) call.cancel();
    }

    public void close() {
        // Closing only cancels the call; nothing else is released.
        cancel();
    }
}
