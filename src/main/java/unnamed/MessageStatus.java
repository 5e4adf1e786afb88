/*
 * Turns any status string into a known status by delegating to
 * SmsConversationStore.validateStatus, so callers get one entry point for the rule.
 */
package unnamed;

public final class MessageStatus {
    // An unknown or null status becomes "failed", as in SmsConversationStore.validateStatus.
    public static String parse(String status) {
        return SmsConversationStore.validateStatus(status);
    }
}
