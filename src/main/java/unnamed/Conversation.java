/*
 * A mutable room record whose predicates compare its string fields with fixed words. A status
 * other than open or closed makes both isActive and isClosed false.
 */
package unnamed;

import java.util.ArrayList;

// A messenger room as listed by the server; phone is set only for a local SMS thread.
public final class Conversation {
    public String id;
    public String title;
    public String status;
    public String type;
    public String phone;
    public String lastMessageAt;
    public String preview;
    public int accessDays;
    public int participantCount;
    public int participantLimit;
    public int unreadCount;
    public long lastSequence;
    public boolean renameRequired;
    public final ArrayList messages = new ArrayList();

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isActive() {
        return "open".equals(status);
    }

    public boolean isClosed() {
        return "closed".equals(status);
    }

    public boolean isLocalOnly() {
        return phone != null;
    }

    public boolean needsRename() {
        return renameRequired;
    }

    public String displayName() {
        // Falls back from the title to the phone, then to a fixed label. A title of only spaces
        // counts as missing, but a usable title is returned untrimmed.
        return title != null && !title.trim().isEmpty() ? title : phone != null ? phone : "대화방";
    }
}
