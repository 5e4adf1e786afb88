/*
 * Immutable holder of a single value, the id of the conversation the composer shows.
 */
package unnamed;

// The conversation the composer is showing.
public final class ComposerState {
    public final String conversationId;

    public ComposerState(String conversationId) {
        this.conversationId = conversationId;
    }
}
