/*
 * Callback pairing a status and payload result with a separate finished notification.
 */
package unnamed;

public interface ResultCallback {

    void onResult(int status, Object payload);

    void onFinished();
}
