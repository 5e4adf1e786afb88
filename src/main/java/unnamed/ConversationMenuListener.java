/*
 * Handles clicks on a conversation screen's buttons, where the action byte fixed at construction
 * picks what the click does: open the conversation, invite members, open settings, pick an
 * attachment, or confirm an access-period extension. Each branch reads the conversation's group
 * flag, needsRename or status, then either calls a MainActivity method, shows a Toast, or builds
 * an AlertDialog. Each dialog hands the user's choice to another listener built from the same
 * activity, plus the conversation where that listener takes one.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.welbevik.callbackspike.MainActivity;

// 대화방 화면 버튼의 클릭 리스너. action 값으로 동작을 고른다.
public final class ConversationMenuListener implements View.OnClickListener {

    /**
     * Values 0 to 3 select their own branch in onClick; any other value falls to the default
     * branch and shows the extension dialog.
     */
    public final byte action;
    public final MainActivity activity;
    public final Conversation conversation;

    public ConversationMenuListener(MainActivity activity, Conversation conversation, byte action) {
        this.action = action;
        this.activity = activity;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        Conversation conversation = this.conversation;
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                activity.openConversationView(conversation);
                break;
            }
            case 1: {
                // 단체 대화방에서만 대화상대를 추가할 수 있다.
                boolean canInvite = conversation.isGroup();
                if (canInvite) {
                    activity.showInviteDialog(conversation);
                } else {
                    Toast.makeText(
                            activity,
                            "대화상대 추가는 현장 단체 대화방에서 사용할 수 있습니다.",
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            }
            case 2: {
                // When needsRename is true the rename dialog opens directly and the settings list
                // is skipped.
                boolean canInvite = conversation.needsRename();
                if (canInvite) {
                    activity.showRenameDialog(conversation, true);
                } else {
                    // Only the exact status "closed" counts as closed; any other status, including
                    // null, offers "close" as the last item.
                    boolean closed = "closed".equals(conversation.status);
                    // The item list changes with the group flag, so positions shift: an open group
                    // gives rename, participants, access days, close (4 items), while a closed
                    // one-to-one conversation gives rename, access days, re-verify, reopen.
                    ArrayList<String> items = new ArrayList<>();
                    items.add("대화방 이름 변경");
                    if (conversation.isGroup()) {
                        items.add("참여자 관리 · " + conversation.participantCount + "명");
                    }
                    items.add("고객 접속기간 · " + conversation.accessDays + "일");
                    boolean isFriend =!conversation.isGroup();
                    if (isFriend) {
                        items.add("새 휴대폰 재인증");
                    }
                    items.add(closed ? "대화 다시 열기" : "대화 닫기");
                    String[] options = items.toArray(new String[0]);
                    // The listener gets the same closed flag that chose the last label, so it can
                    // tell which action the final item stands for.
                    new AlertDialog.Builder(activity)
                            .setTitle("대화방 설정")
                            .setItems(options, new ConversationSettingsListener(activity, conversation, closed))
                            .setNegativeButton("취소", null)
                            .show();
                    break;
                }
                break;
            }
            case 3: {
                // 열린 대화에서만 첨부 선택기를 연다.
                boolean open = "open".equals(conversation.status);
                // Only the exact status "open" passes, so any other status gets the Toast below.
                if (open) {
                    String[] kinds = {"사진 선택", "영상 선택"};
                    MediaPickListener pick = new MediaPickListener(activity, (byte) 5);
                    new AlertDialog.Builder(activity)
                            .setTitle("첨부하기")
                            .setItems(kinds, pick)
                            .setNegativeButton("취소", null)
                            .show();
                } else {
                    Toast.makeText(activity, "닫힌 대화는 다시 연 뒤 첨부할 수 있습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // This branch never checks the conversation's status or group flag before asking.
                ExtendConfirmListener extend = new ExtendConfirmListener(activity, conversation, (byte) 4);
                new AlertDialog.Builder(activity)
                        .setTitle("접속기간을 1주 연장할까요?")
                        .setMessage("현재 만료 시점부터 7일 연장합니다. 조직의 최대 접속기간과 대화 보관기간을 넘길 수 없습니다.")
                        .setNegativeButton("취소", null)
                        .setPositiveButton("연장", extend)
                        .show();
                break;
            }
        }
    }
}
