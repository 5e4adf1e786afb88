/*
 * All loads for one dialog share the same one-cell arrays, so the count and the failure flag add
 * up across calls.
 */
package unnamed;

import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Counts the finished image loads of one confirmation dialog on the UI thread. The send button is
 * enabled once every image has loaded; if any failed it stays disabled.
 */
public final class AttachmentLoadCallback {
    public final MainActivity activity;
    public final int[] done;
    public final boolean[] failed;
    public final List uris;
    public final Button sendButton;

    public AttachmentLoadCallback(MainActivity activity, int[] done, boolean[] failed, List uris, Button sendButton) {
        this.activity = activity;
        this.done = done;
        this.failed = failed;
        this.uris = uris;
        this.sendButton = sendButton;
    }

    public void onLoaded(boolean loaded) {
        // A failure latches, and later successful loads never clear it.
        if (!loaded) failed[0] = true;
        // The final check runs only when the count reaches the number of URIs; with three images,
        // for example, the third call decides.
        if (++done[0] < uris.size()) return;
        if (failed[0]) {
            Toast.makeText(activity, "첨부 이미지를 불러오지 못해 발송할 수 없습니다.", Toast.LENGTH_LONG).show();
        } else {
            sendButton.setEnabled(true);
        }
    }
}
