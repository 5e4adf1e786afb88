/*
 * Runs the handling for one server result, with the type byte choosing the case and deciding how
 * the three untyped slots are cast. The cases cover an invitation response, including expired
 * login (type 0), handing JSON to a ResponseCallback (type 1), and a newly created conversation
 * (type 2). Type 3 checks an SMS recipient before building a draft, and any other type handles a
 * participant invitation code. Failures are reported with a Toast or the activity's error display
 * rather than thrown, except for the seller-message check in case 3.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Toast;

import java.util.UUID;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

// 서버 응답을 type 값에 따라 처리하는 Runnable.
public final class ResponseHandlerTask implements Runnable {

    /**
     * Cast in run() according to type, so a slot holding the wrong class throws ClassCastException
     * when the task runs.
     */
    public final byte type;
    public final Object first;
    public final Object second;
    public final Object third;

    public ResponseHandlerTask(Object first, Object second, Object third, byte type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        byte type = this.type;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (type) {
            case 0: {
                SmsConversationStore callback = (SmsConversationStore) first;
                HttpResponse response = (HttpResponse) second;
                InvitationRequest invitationRequest = (InvitationRequest) third;
                // 401이면 세션을 비우고 로그인 만료 안내를 띄운다.
                if (response.status == 401) {
                    ((ChatManager) callback.source).api.session.clearAccessToken();
                    // The invitation dialog is dismissed before the session dialog is built, so
                    // only the login notice stays on screen.
                    invitationRequest.dialog.dismiss();
                    MainActivity activity = invitationRequest.activity;
                    AlertDialog sessionDialog = new AlertDialog.Builder(activity)
                            .setTitle("로그인이 만료되었습니다")
                            .setMessage("예시계정에 다시 로그인한 뒤 알림에서 발송 확인을 열어 주세요.")
                            .setNegativeButton("닫기", null)
                            .setPositiveButton("로그인", new ChoiceListener(invitationRequest, (byte) 3))
                            .create();
                    // The request's tag goes to the dismiss listener along with the request
                    // itself.
                    String dialogName = invitationRequest.tag;
                    sessionDialog.setOnDismissListener(new DialogDismissListener(invitationRequest, dialogName, (byte) 3));
                    sessionDialog.show();
                } else {
                    // Any status other than 401 goes here, and the request is completed with the
                    // parsed error body.
                    invitationRequest.complete(ChatManager.parseBody(response.error));
                }
                break;
            }
            case 1: {
                SmsConversationStore store = (SmsConversationStore) first;
                ResponseCallback callback = (ResponseCallback) second;
                JSONObject json = (JSONObject) third;
                // Any Exception thrown by handleResponse, not only a JSONException, ends in the
                // same generic error message.
                try {
                    callback.handleResponse(json);
                } catch (Exception ignored) {
                    ((ChatManager) store.source).activity.showError("서버 응답을 확인할 수 없습니다.");
                }
                break;
            }
            case 2: {
                SmsConversationStore store = (SmsConversationStore) first;
                JSONObject json = (JSONObject) second;
                MainActivity activity = ((ActivityHolder) third).activity;
                try {
                    // If the conversation object is missing or malformed, the JSONException is
                    // thrown before anything is added to activeConversations, so the list stays
                    // unchanged.
                    Conversation conversation = ChatManager.parseConversation(json.getJSONObject("conversation"));
                    // Index 0 puts the new conversation at the front of the active list before its
                    // view and invite dialog open.
                    activity.activeConversations.add(0, conversation);
                    activity.openConversationView(conversation);
                    activity.showInviteDialog(conversation);
                    ((ChatManager) store.source).refresh();
                } catch (JSONException ignored) {
                    Toast.makeText(activity, "생성된 대화방 정보를 확인할 수 없습니다.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                JSONObject json = (JSONObject) first;
                Participant membership = (Participant) second;
                SmsState state = (SmsState) third;
                MainActivity activity = (MainActivity) state.tertiary;
                AlertDialog dialog = (AlertDialog) state.primary;
                // 수신자가 선택한 멤버와 같고 번호가 010 + 8자리일 때만 진행한다.
                try {
                    JSONObject recipientJson = json.getJSONObject("recipient");
                    String membershipId = recipientJson.getString("membershipId");
                    String phone = recipientJson.getString("phone");
                    // For example "01012345678" (010 plus 8 digits, 11 characters) passes, while
                    // "0101234567" or a membershipId other than the selected participant's fails
                    // and goes to the catch below.
                    if (membership.id.equals(membershipId) && phone.matches("^010[0-9]{8}$")) {
                        String displayName = recipientJson.getString("displayName");
                        recipientJson.getString("phoneMasked");
                        ConversationTarget target = new ConversationTarget(displayName, phone);
                        dialog.dismiss();
                        // Each passing check gets a fresh random UUID as the draft's request id.
                        String requestId = UUID.randomUUID().toString();
                        Message message = (Message) state.secondary;
                        String text = message.body;
                        // This IllegalArgumentException is not a JSONException, so the catch below
                        // does not handle it; it is thrown after the dialog is already dismissed
                        // and leaves run().
                        if (!DispatchEligibility.areEqual("seller", message.kind)) {
                            throw new IllegalArgumentException("A seller text message is required.");
                        }
                        boolean hasAttachments =!message.attachments.isEmpty();
                        // The draft records only whether attachments exist, not the attachments
                        // themselves.
                        SmsDraft draft = new SmsDraft(requestId, target, text, hasAttachments);
                        activity.showSmsPreview(draft);
                        break;
                    } else {
                        // Throwing here sends an invalid recipient down the same dismiss-and-Toast
                        // path as malformed JSON.
                        throw new JSONException("sms_recipient_invalid");
                    }
                } catch (JSONException ignored) {
                    dialog.dismiss();
                    Toast.makeText(activity, "문자 수신번호를 안전하게 확인하지 못했습니다.", Toast.LENGTH_LONG).show();
                    break;
                }
            }
            // The refresh runs only after the invite dialog is shown for a code of exactly six
            // digits, such as "123456"; "12345" or "12a456" leads to the Toast instead.
            default: {
                SmsConversationStore store = (SmsConversationStore) first;
                JSONObject json = (JSONObject) second;
                SmsState state = (SmsState) third;
                try {
                    Participant membership = ChatManager.parseParticipant(json.getJSONObject("participant"));
                    JSONObject invitationJson = json.getJSONObject("invitation");
                    String code = invitationJson.getString("conversationCode");
                    if (code.matches("^[0-9]{6}$")) {
                        state.showInviteDialog(membership, code);
                        ((ChatManager) store.source).refresh();
                        break;
                    } else {
                        throw new JSONException("conversation_code_invalid");
                    }
                } catch (JSONException ignored) {
                    // The Toast uses the activity held in the state's tertiary slot, since this
                    // branch has no activity slot of its own.
                    Toast.makeText((MainActivity) state.tertiary, "초대용 대화번호를 확인할 수 없습니다.", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }
}
