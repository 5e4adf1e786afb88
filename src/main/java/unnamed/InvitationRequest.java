/*
 * Links an open dialog and its callback to one request for a conversation code. When the answer
 * arrives, complete closes the dialog, then hands the JSON result, the requested lifetime and the
 * callback to a kind 4 UiTask.
 */
package unnamed;

import android.app.Dialog;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONObject;

// The dialog (tag names its draft) that is open while a conversation code for expiresIn seconds is requested.
public final class InvitationRequest {
    public final MainActivity activity;
    public final Dialog dialog;
    public final String tag;
    public final int expiresIn;
    public final InvitationCallback holder;

    public InvitationRequest(MainActivity activity, Dialog dialog, String tag, int expiresIn, InvitationCallback holder) {
        this.activity = activity;
        this.dialog = dialog;
        this.tag = tag;
        this.expiresIn = expiresIn;
        this.holder = holder;
    }

    // The server's answer (empty when it can't be read) goes to UiTask's invitation check.
    public void complete(JSONObject result) {
        dialog.dismiss();
        // run() is called directly, so the task executes on whatever thread calls complete, after
        // the dismiss.
        new UiTask(result, expiresIn, holder, (byte) 4).run();
    }
}
