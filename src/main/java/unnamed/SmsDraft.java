/*
 * Holds an SMS preview's id, target, text and attachment flag as final values.
 */
package unnamed;

// An SMS waiting for confirmation in the preview; sending blocks a second tap.
public final class SmsDraft {
    public final String id;
    public final ConversationTarget target;
    public final String text;
    public final boolean hasAttachments;
    /**
     * Starts false and is the only field that can change after construction.
     */
    public boolean sending;

    public SmsDraft(String id, ConversationTarget target, String text, boolean hasAttachments) {
        this.id = id;
        this.target = target;
        this.text = text;
        this.hasAttachments = hasAttachments;
    }
}
