/*
 * One click listener serves two dialogs, and kind picks the branch. Kind 0 sends a PATCH that sets
 * a conversation's access window to the chosen number of days. Kind 1 opens the SMS app with an
 * invitation message for the typed number. Each constructor fixes kind and what the untyped fields
 * hold, and onClick casts them back by kind, so the two must stay in step.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import java.io.Serializable;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

// Click handler for the access-window dialog (kind 0) and the invite-number dialog (other kinds).
public final class DialogClickAction implements DialogInterface.OnClickListener {
    /**
     * 0 for the access-window constructor, 1 for the SMS one; onClick sends any non-zero value
     * down the SMS branch.
     */
    public final byte kind;
    /**
     * These three fields are untyped because their content depends on kind. For kind 0 they hold
     * MainActivity, the int[] options and the int[] selection. For kind 1 they hold SmsState, the
     * EditText and the invitation code.
     */
    public final Object activity;
    public final Object view;
    public final Conversation conversation;
    public final Serializable extra;

    // Changes the customer access window to the selected number of days.
    public DialogClickAction(MainActivity activity, Conversation conversation,
                             int[] durationOptions, int[] selectedIndex) {
        this.kind = 0;
        this.activity = activity;
        this.conversation = conversation;
        this.view = durationOptions;
        this.extra = selectedIndex;
    }

    // Sends the invitation number by SMS to the number typed into the input.
    public DialogClickAction(SmsState smsState, EditText input, Conversation conversation,
                             String invitationCode) {
        this.kind = 1;
        this.activity = smsState;
        this.view = input;
        this.conversation = conversation;
        this.extra = invitationCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activity;
                int[] durationOptions = (int[]) view;
                int[] selectedIndex = (int[]) extra;
                ChatManager chatManager = mainActivity.conversationController;
                // The selection is read from a one-element array at click time, so changes to
                // selectedIndex[0] after construction count. Example: options {7, 30, 90} with
                // selectedIndex[0] == 1 gives 30 days.
                int days = durationOptions[selectedIndex[0]];
                ApiClient api = chatManager.api;
                String conversationId = conversation.id;
                ResponseHandler callback = new ResponseHandler(chatManager, (byte) 5);
                SmsConversationStore handler = new SmsConversationStore(chatManager, callback, (byte) 5);
                JSONObject body = new JSONObject();
                // If building the body fails, the same handler gets a request_invalid response
                // with status 0, and no request is sent.
                try {
                    body.put("accessDurationDays", days);
                    body.put("confirmShortening", true);
                    // The reason text, in Korean, embeds the chosen day count.
                    body.put("reason", "Android 앱에서 고객 접속기간을 " + days + "일로 변경합니다");
                } catch (JSONException e) {
                    handler.onFailure(new HttpResponse(0, "request_invalid"));
                    return;
                }
                // The path embeds the conversation id; for id abc it is
                // /api/messenger/conversations/abc/access-window.
                api.request("PATCH", Strings.concat("/api/messenger/conversations/", conversationId, "/access-window"),
                        body, true, null, handler);
                break;
            }
            default: {
                SmsState smsState = (SmsState) activity;
                EditText input = (EditText) view;
                String invitationCode = (String) extra;
                // The context for startActivity and the toast is the MainActivity held in
                // smsState.tertiary.
                Context context = (MainActivity) smsState.tertiary;
                String phoneNumber = input.getText().toString();
                String title = conversation.displayName();
                // The typed number is URI-encoded into an smsto: address, so spaces or symbols do
                // not break the URI; empty input gives an address with no recipient.
                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + Uri.encode(phoneNumber)));
                // The Korean body names the conversation and the invitation code, and says the
                // code can be used only once within 3 days.
                intent.putExtra("sms_body",
                        "[하늘톡] " + title + " 대화 초대번호는 "
                        + invitationCode
                        + " 입니다. 하늘톡에서 휴대전화번호와 함께 입력해 주세요. 번호는 3일 동안 한 번만 사용할 수 있습니다.");
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context,
                            "문자 앱을 열 수 없습니다. 대화번호를 직접 전달해 주세요.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
