/*
 * Handles the confirm button of a MainActivity dialog, branching on kind. Kind 2 only delegates to
 * the conversation controller's logout. Any other kind withdraws the SMS consent, turns off the
 * enabled flag of every kind in CallbackMessageStore.kinds with one editor, shows a toast and
 * switches the activity to tab 2.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * kind 2 signs the messenger out. kind 3 withdraws the callback consent and turns the three
 * callback rules off.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final byte kind;

    public ConfirmDialogListener(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 2) {
            activity.conversationController.logout();
            return;
        }
        ConsentStore.setGranted(activity, false);
        SharedPreferences.Editor rules = activity.messageStore.prefs.edit();
        for (String action : CallbackMessageStore.kinds) rules.putBoolean(CallbackMessageStore.key(action, "enabled"), false);
        // The commit writes synchronously, so the rules are already off when the toast shows and
        // the tab switches.
        rules.commit();
        Toast.makeText(activity, "콜백 문자 기능 동의를 철회했습니다.", Toast.LENGTH_LONG).show();
        activity.switchTab(2);
    }
}
