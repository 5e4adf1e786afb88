/*
 * Handles one page of a message-sync reply and drives paging. Each page's messages go into a list
 * shared across pages, and ChatManager.syncMessages is called again with that list while more
 * remain. When paging stops, it records the last sequence, replaces the conversation's messages,
 * marks it read and refreshes the open view. It then either connects the socket or queues a
 * sync.ack carrying the last sequence.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSyncCallback implements ResponseCallback {
    public final ChatManager client;
    public final String roomId;
    public final ArrayList messages;
    public final long afterSequence;

    public MessageSyncCallback(ChatManager chatManager, String room, ArrayList<Message> messageList, long afterSeq) {
        client = chatManager;
        roomId = room;
        messages = messageList;
        afterSequence = afterSeq;
    }

    @Override
    public void handleResponse(JSONObject jSONObject) throws JSONException {
        // Drops the page if the client has moved to another room since the request, so stale
        // results never touch the current one.
        if (!roomId.equals(client.conversationId)) {
            return;
        }
        JSONArray jsonArray = jSONObject.getJSONArray("messages");
        for (int i = 0; i < jsonArray.length(); i++) {
            messages.add(ChatManager.parseMessage(jsonArray.getJSONObject(i)));
        }
        // getLong throws JSONException when nextAfterSequence is missing, even on the last page.
        long nextAfterSequence = jSONObject.getLong("nextAfterSequence");
        // Keep paging while the server has more, up to 1000 messages.
        if (jSONObject.optBoolean("hasMore") && messages.size() < 1000 && nextAfterSequence > afterSequence) {
            // Requiring nextAfterSequence to grow stops a server that never advances the cursor
            // from looping; the list is passed on, so the 1000 cap counts all pages.
            client.syncMessages(roomId, nextAfterSequence, messages);
            return;
        }
        // With no messages the cursor stays at afterSequence; otherwise it is the last received
        // message's sequence, e.g. a final page ending at 57 gives 57.
        client.lastSequence = !messages.isEmpty() ? ((Message) messages.get(messages.size() - 1)).sequence : afterSequence;
        MainActivity activity = client.activity;
        // Falls back to the open conversation when the room is missing from the list, so a
        // conversation being viewed still gets its messages.
        Conversation conversation = activity.findConversation(roomId);
        if (conversation == null) {
            Conversation open = activity.selectedConversation;
            if (open != null && open.id.equals(roomId)) {
                conversation = activity.selectedConversation;
            }
        }
        if (conversation != null) {
            ArrayList conversationMessages = conversation.messages;
            // Replaces rather than merges: the list is cleared, refilled through addMessage, then
            // sorted by the key that KeyExtractor kind 3 yields.
            conversationMessages.clear();
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                MainActivity.addMessage(conversation, (Message) messages.get(i));
            }
            conversationMessages.sort(Comparator.comparingLong(new KeyExtractor((byte) 3)));
            if (!conversationMessages.isEmpty()) {
                Message last = (Message) conversationMessages.get(conversationMessages.size() - 1);
                conversation.preview = ChatManager.previewText(last.kind, last.body);
                conversation.lastMessageAt = last.createdAt;
                // After the sort, the last message sets preview, timestamp and sequence; unread
                // count is zeroed and the read mark is sent up to that sequence.
                long lastSequence = conversation.lastSequence = last.sequence;
                conversation.unreadCount = 0;
                activity.conversationController.markRead(conversation, lastSequence);
            }
            Conversation open = activity.selectedConversation;
            if (open != null && open.id.equals(roomId)) {
                // Points the open conversation at the found object before redrawing, so the view
                // shows the refreshed list.
                activity.selectedConversation = conversation;
                activity.refreshConversationView();
            }
        }
        // Without a socket the client connects instead, and no ack is sent on this path.
        if (client.webSocket == null) {
            client.connect();
            return;
        }
        JSONObject ack = new JSONObject();
        ack.put("type", "sync.ack");
        ack.put("sequence", client.lastSequence);
        WebSocketConnection socket = client.webSocket;
        String text = ack.toString();
        ByteBlock bytes = Protocol.encodeUtf8(text);
        // The checks and the enqueue happen under the socket's lock, so they cannot interleave
        // with other code that locks the socket.
        synchronized (socket) {
            // Once the socket has failed or a close is queued, the ack is dropped.
            if (socket.failed || socket.enqueuedClose) {
                return;
            }
            long queueSize = socket.queueSize;
            byte[] data = bytes.data;
            // Close instead of queueing past 16 MiB of pending data.
            if (data.length + queueSize <= 16777216L) {
                socket.queueSize = queueSize + data.length;
                socket.queue.add(new QueuedMessage(bytes));
                socket.runWriter();
                return;
            }
            // Code 1001 closes the socket when the ack would pass the limit; e.g. 16777216 bytes
            // already queued plus a 40-byte ack is over it.
            socket.close(1001, null);
        }
    }
}
