/*
 * Immutable pair: the name shown for a conversation and its phone number.
 */
package unnamed;

public final class ConversationTarget {
    public final String displayName;
    public final String phone;

    public ConversationTarget(String displayName, String phone) {
        this.displayName = displayName;
        this.phone = phone;
    }
}
