package unnamed;

import android.app.Dialog;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONObject;

// The open "발송 확인" dialog (tag names it) waiting for the server's answer.
public final class SendCallback {
    public final MainActivity activity;
    public final Dialog dialog;
    public final String tag;

    public SendCallback(MainActivity activity, Dialog dialog, String tag) {
        this.activity = activity;
        this.dialog = dialog;
        this.tag = tag;
    }

    public void complete(JSONObject result) {
        dialog.dismiss();
        String error = result.optString("error", null);
        Toast.makeText(activity, error == null ? "발송 확인을 마쳤습니다." : ChatManager.errorMessage(error), Toast.LENGTH_LONG).show();
    }
}
