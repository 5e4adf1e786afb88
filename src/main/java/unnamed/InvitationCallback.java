/*
 * The two outcomes of an invitation request: an invitation to accept, or an error message to show.
 */
package unnamed;

// Receives a checked callback invitation (conversation code and join URL) or an error text.
public interface InvitationCallback {
    void accept(ResponseContext invitation);

    void showError(String message);
}
