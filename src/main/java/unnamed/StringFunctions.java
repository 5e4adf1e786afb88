package unnamed;

/**
 * Validates three ids, then joins them into a messenger attachment API path.
 */
public abstract class StringFunctions {
    /**
     * Builds the attachment path; each id must be 1 to 128 URL-safe characters, or
     * IllegalArgumentException is thrown.
     */
    public static String buildKey(String conversationId, String messageId, String attachmentId) {
        for (String id : new String[] {conversationId, messageId, attachmentId}) {
            // The anchored pattern rejects empty ids, slashes, dots and percent signs, so no id
            // can add or climb a path segment. null is tested first so matches is never called on
            // it.
            if (id == null || !id.matches("^[A-Za-z0-9_-]{1,128}$")) {
                throw new IllegalArgumentException("invalid_id");
            }
        }
        return "/api/messenger/conversations/" + conversationId + "/messages/" + messageId + "/attachments/" + attachmentId;
    }
}
