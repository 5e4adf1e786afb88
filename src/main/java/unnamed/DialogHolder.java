package unnamed;

// Receives a checked callback invitation (conversation code and join URL) or an error text.
public interface DialogHolder {
    void accept(ResponseContext invitation);

    void showError(String message);
}
