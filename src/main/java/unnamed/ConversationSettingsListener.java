/*
 * Handles button clicks for a conversation's settings dialogs, in one of two modes chosen by which
 * constructor built it. In mode 0 it maps an action-menu position to one of five actions: rename,
 * loading participants, picking the customer access period, a toast, or a close/reopen
 * confirmation. The confirmation dialog gets a new mode-1 listener. When that dialog is confirmed,
 * the mode-1 listener sends the status change through the activity's ChatManager.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

public final class ConversationSettingsListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Conversation conversation;
    public final boolean reopen;

    public final byte kind; // 0=action menu choice, 1=status change confirmed

    /**
     * Mode 0 listener for the action menu. The two constructors differ only in parameter order,
     * and that order alone selects the mode.
     */
    public ConversationSettingsListener(MainActivity activity, Conversation conversation, boolean reopen) {
        kind = 0;
        this.activity = activity;
        this.conversation = conversation;
        this.reopen = reopen;
    }

    public ConversationSettingsListener(MainActivity activity, boolean reopen, Conversation conversation) {
        kind = 1;
        this.activity = activity;
        this.reopen = reopen;
        this.conversation = conversation;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        // Menu positions shift with the conversation type. Group rooms list rename, participants,
        // access period, then status. Other rooms list rename, access period, re-auth link, then
        // status.
        case 0:
            if (which == 0) {
                activity.showRenameDialog(conversation, true);
            } else if (conversation.isGroup() && which == 1) {
                ChatManager controller = activity.conversationController;
                SmsConversationStore callback = new SmsConversationStore(activity, conversation, (byte) 1);
                if (!conversation.isGroup()) {
                    callback.showToast("참여자 관리는 현장 단체 대화방에서 사용할 수 있습니다.");
                } else {
                    ApiClient api = controller.api;
                    String conversationId = conversation.id;
                    // The GET request goes through the controller's ApiClient to the
                    // conversation's participants path. It passes a kind-7 store, built from the
                    // controller and the first store, as its callback argument.
                    SmsConversationStore participantsCallback = new SmsConversationStore(controller, callback, (byte) 7);
                    api.request("GET", Strings.concat("/api/messenger/conversations/", conversationId, "/participants"),
                        null, true, null, participantsCallback);
                }
            } else if (which == (conversation.isGroup() ? 2 : 1)) {
                final int[] days = {1, 3, 7, 14, 30, 90};
                String[] labels = {"1일", "3일", "7일", "14일", "30일", "90일"};
                // A one-element array, so the choice listener and the confirm action share the
                // picked index. It defaults to 4 (30 days) when accessDays matches no option. For
                // example, accessDays 7 preselects index 2.
                final int[] selected = {4};

                for (int i = 0; i < days.length; i++) {
                    if (days[i] == conversation.accessDays) {
                        selected[0] = i;
                    }
                }

                new AlertDialog.Builder(activity)
                    .setTitle("고객 접속기간")
                    .setMessage(
                        "기간을 줄이면 고객의 접속이 즉시 끝날 수 있습니다. " +
                        "변경은 보안 기록에 남습니다."
                    )
                    .setSingleChoiceItems(labels, selected[0], new ChoiceListener(selected, (byte) 1))
                    .setNegativeButton("취소", null)
                    .setPositiveButton("변경", new DialogClickAction(activity, conversation, days, selected))
                    .show();
            } else if (!conversation.isGroup() && which == 2) {
                Toast.makeText(activity, "보안 재인증 링크 발급 화면과 연결됩니다.", Toast.LENGTH_SHORT).show();
            } else {
                // Any remaining position, such as 3 in either menu, asks to confirm closing or
                // reopening, depending on reopen.
                new AlertDialog.Builder(activity)
                    .setTitle(reopen ? "대화를 다시 열까요?" : "대화를 닫을까요?")
                    .setMessage(
                        reopen
                            ? "대화를 열면 판매자와 고객이 다시 메시지를 보낼 수 있습니다."
                            : "닫힌 대화의 기존 내용은 유지되며, 다시 연 뒤 메시지를 보낼 수 있습니다."
                    )
                    .setNegativeButton("취소", null)
                    .setPositiveButton(
                        reopen ? "다시 열기" : "대화 닫기",
                        new ConversationSettingsListener(activity, reopen, conversation)
                    )
                    .show();
            }
            return;
        default:
            // Mode 1 runs only after the confirm button was pressed. Here reopen picks the status
            // string sent to updateStatus.
            if (reopen) {
                activity.conversationController.updateStatus(conversation, "open");
            } else {
                activity.conversationController.updateStatus(conversation, "closed");
            }
            return;
        }
    }
}
