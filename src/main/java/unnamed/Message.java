/*
 * Mutable record of one message; sequence serves as its sort key, and attachments starts empty.
 */
package unnamed;

import java.util.ArrayList;

// One messenger message; attachments holds Attachment entries.
public final class Message {
    public String id;
    public String kind;
    public String body;
    public String createdAt;
    public long sequence;
    public final ArrayList attachments = new ArrayList();
}
