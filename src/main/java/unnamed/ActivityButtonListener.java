/*
 * Sends clicks from the main screen's buttons to MainActivity and its conversation controller,
 * choosing the action by the byte given at construction. Simple actions run at once: switching
 * tab, opening a conversation, refreshing, starting sign-in, or opening settings or a web page.
 * Other actions build an AlertDialog whose positive button is handed to ConfirmDialogListener,
 * DialogClickHandler or ExtendConfirmListener with its own action byte, so the work happens only
 * when the user confirms. Each branch reads the activity's state, such as signedIn,
 * selectedConversation and pendingMedia, at click time and not at construction.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * One listener class serves many buttons. actionId, fixed at construction, picks the branch in
 * onClick, and any value without its own case falls through to a refresh.
 */
public final class ActivityButtonListener implements View.OnClickListener {
    /**
     * The activity whose state every branch reads and whose methods it calls; one listener
     * instance stays bound to one activity.
     */
    public final MainActivity activity;

    /**
     * Set once for each button; values 0 through 10 each have their own branch in onClick.
     */
    public final byte actionId;

    public ActivityButtonListener(MainActivity activity, byte actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

        /**
         * Copies both fields into locals, then runs exactly one branch; every branch ends in
         * break, so no case falls into the next.
         */
        @Override public final void onClick(View v) {
            byte actionId = this.actionId;
            MainActivity activity = this.activity;
            switch (actionId) {
                case 0: {
                    int ignored = MainActivity.initToken;
                    // Branches on the signedIn flag as it is at click time. When the flag is set,
                    // the controller's sign-in flow starts. Otherwise a dialog appears whose
                    // positive button passes action 2 to ConfirmDialogListener and whose negative
                    // button only closes it.
                    if (activity.signedIn) {
                        activity.conversationController.startSignIn(activity);
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle("누리링크 연결")
                                .setMessage("이 기기의 메신저 세션을 종료할까요?")
                                .setNegativeButton("취소", null)
                                .setPositiveButton("로그아웃", new ConfirmDialogListener(activity, (byte) 2))
                                .show();
                    }
                    break;
                }
                case 1: {
                    int ignored = MainActivity.initToken;
                    // Without SMS consent, the privacy notice is shown instead. With consent, the
                    // dialog's positive button passes action 3 to ConfirmDialogListener, and the
                    // close button only dismisses the dialog.
                    if (!ValueEquality.hasSmsConsent(activity)) {
                        activity.showPrivacyNotice();
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle("콜백 문자 기능 동의")
                                .setMessage("통화 상황 감지와 SMS·LMS·MMS 발송 기능에 동의되어 있습니다. 문자는 매번 수신 번호와 내용을 확인하고 발송 버튼을 눌러야 전송됩니다. 이동통신사 요금제에 따라 비용이 발생할 수 있습니다.\n\n동의를 철회하면 부재중·수신 완료·발신 완료 콜백 스위치가 모두 꺼집니다.")
                                .setNegativeButton("닫기", null)
                                .setPositiveButton("동의 철회", new ConfirmDialogListener(activity, (byte) 3))
                                .show();
                    }
                    break;
                }
                case 2: {
                    int ignored = MainActivity.initToken;
                    // Opens the system settings screen for this app's own package, where the user
                    // can review or change its permissions.
                    activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                    break;
                }
                case 3: {
                    int ignored = MainActivity.initToken;
                    // Only durations up to maximumAccessDays are offered, in ascending order. options
                    // and labels are filled in step, so index i means the same day count in both
                    // lists.
                    int[] days = new int[] {1, 3, 7, 14, 30, 90};
                    ArrayList<Integer> options = new ArrayList<>();
                    ArrayList<String> labels = new ArrayList<>();
                    // Stays 0 when defaultAccessDays is not among the offered values, so the first
                    // option is preselected. If maximumAccessDays is below 1, both lists end up empty.
                    int selected = 0;
                    for (int day : days) {
                        if (day > activity.conversationController.maximumAccessDays) {
                            continue;
                        }
                        // The index is taken from the filtered list, not from days. For example,
                        // with max 14 and default 7, the options are 1, 3, 7 and 14, so selected
                        // is 2.
                        if (day == activity.conversationController.defaultAccessDays) selected = options.size();
                        options.add(day);
                        // The label is the day count followed by a suffix, so 14 becomes "14일".
                        labels.add(day + "일");
                    }
                    // A one-element array lets the choice listener write the picked index and the
                    // save listener read the same cell later.
                    final int[] selectedIndex = new int[] {selected};
                    // The save button receives both the filtered day list and the shared index
                    // cell, which together identify the chosen day count; cancelling discards the
                    // choice.
                    new AlertDialog.Builder(activity)
                            .setTitle("고객 기본 접속기간")
                            .setMessage("새로 만드는 웹 대화방에 적용됩니다. 기존 대화방의 기간은 각 대화방에서 변경하거나 1주씩 연장할 수 있습니다.")
                            .setSingleChoiceItems(labels.toArray(new String[0]), selected,
                                    new ChoiceListener(selectedIndex, (byte) 0))
                            .setNegativeButton("취소", null)
                            .setPositiveButton("저장", new DialogClickHandler(activity, options, selectedIndex, (byte) 1))
                            .show();
                    break;
                }
                case 4: {
                    int ignored = MainActivity.initToken;
                    // With no app able to handle the link, startActivity throws
                    // ActivityNotFoundException; a toast is shown instead of crashing.
                    try {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "웹 페이지를 열 수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 5: {
                    int ignored = MainActivity.initToken;
                    // Uses the same fallback as the privacy link: if no app can open the page, a
                    // toast is shown instead of a crash.
                    try {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "웹 페이지를 열 수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 6: {
                    int ignored = MainActivity.initToken;
                    activity.switchTab(0);
                    break;
                }
                case 7: {
                    int ignored = MainActivity.initToken;
                    activity.conversationController.startSignIn(activity);
                    break;
                }
                case 8: {
                    int ignored = MainActivity.initToken;
                    Conversation selected = activity.selectedConversation;
                    // Does nothing when no conversation is selected.
                    if (selected != null) activity.conversationController.openConversation(selected);
                    break;
                }
                case 9: {
                    int ignored = MainActivity.initToken;
                    PendingAttachment pending = activity.pendingMedia;
                    // The controller cancels only when both a pending request and a controller
                    // exist. The draft reset and view refresh below run in every case.
                    if (pending != null && activity.conversationController != null) activity.conversationController.cancelPending(pending.requestKey);
                    activity.resetDraftState();
                    activity.refreshConversationView();
                    break;
                }
                case 10: {
                    int ignored = MainActivity.initToken;
                    // Uses the same signedIn split as action 0. When the flag is set, sign-in
                    // starts; otherwise a dialog with a single-line text field is shown.
                    if (activity.signedIn) {
                        activity.conversationController.startSignIn(activity);
                    } else {
                        final EditText input = new EditText(activity);
                        input.setSingleLine(true);
                        input.setHint("예: 강남구 주방 리모델링 현장");
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        // The field sits inside a FrameLayout so that padding of dp(22) on the
                        // sides and dp(4) on top insets it from the dialog's edges.
                        FrameLayout wrapper = new FrameLayout(activity);
                        wrapper.setPadding(activity.dp(22), activity.dp(4), activity.dp(22), 0);
                        wrapper.addView(input, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // ExtendConfirmListener receives the EditText itself rather than its text,
                        // because the user types only after the dialog opens.
                        new AlertDialog.Builder(activity)
                                .setTitle("현장 단체 대화방 만들기")
                                .setMessage("고객과 현장 관계자를 휴대전화번호로 초대할 수 있습니다. 메시지는 서버 수신 순서대로 한 대화에 정리됩니다.")
                                .setView(wrapper)
                                .setNegativeButton("취소", null)
                                .setPositiveButton("만들기", new ExtendConfirmListener(activity, input, (byte) 0))
                                .show();
                    }
                    break;
                }
                default: {
                    int ignored = MainActivity.initToken;
                    // Any action byte outside 0 to 10 ends up here and asks the controller to
                    // refresh.
                    activity.conversationController.refresh();
                    break;
                }
            }
        }
}
