package unnamed;

import java.util.ArrayList;

// One SMS thread per phone; messages are oldest first.
public record ConversationSummary(String threadId, String phone, String name, String latestBody, long latestAt, int unreadCount, ArrayList<SmsMessage> messages) {
}
