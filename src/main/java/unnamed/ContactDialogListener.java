/*
 * Handles a button press in one of two contact dialogs, picked by kind, by turning the dialog's
 * inputs into a messenger API request on the stored conversation. Kind 0 reads a phone number, a
 * display name and a history checkbox, and posts a participant invitation. Any other kind takes a
 * selected participant and message and posts an SMS recipient resolution while a non-cancelable
 * progress dialog is shown. The owner and the three input objects are untyped and are cast per
 * kind, so the caller must pass the matching types. Input that fails validation in either branch
 * ends in a long toast and sends no request.
 */
package unnamed;

public final class ContactDialogListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for the invitation form, and every other value for
     * recipient resolution.
     */
    public final byte kind;
    public final Object owner;
    public final unnamed.Conversation conversation;
    /**
     * For kind 0, firstInput, secondInput and extra are the phone EditText, the name EditText and
     * the history CheckBox. Otherwise they are the selected Message, the participant List, and an
     * int[] whose first entry is the chosen index.
     */
    public final Object firstInput;
    public final Object secondInput;
    public final Object extra;

    public ContactDialogListener(Object owner, unnamed.Conversation conversation, Object firstInput, Object secondInput, Object extra, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.conversation = conversation;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.extra = extra;
    }

    @Override
    public void onClick(android.content.DialogInterface dialogInterface, int which) {
        byte kind = this.kind;
        Object extra = this.extra;
        Object secondInput = this.secondInput;
        Object firstInput = this.firstInput;
        Object owner = this.owner;

        switch (kind) {
            case 0: {
                kr.co.welbevik.callbackspike.MainActivity activity = (kr.co.welbevik.callbackspike.MainActivity)owner;
                android.widget.EditText phoneInput = (android.widget.EditText)firstInput;
                android.widget.EditText nameInput = (android.widget.EditText)secondInput;
                android.widget.CheckBox fullHistoryToggle = (android.widget.CheckBox)extra;
                unnamed.ChatManager client = activity.conversationController;
                String phoneNumber = phoneInput.getText().toString();
                String displayName = nameInput.getText().toString();
                boolean fullAccess = fullHistoryToggle.isChecked();

                // Created before validation and handed to the invite store as its follow-up; it
                // receives the activity, the phone field and the conversation.
                unnamed.SmsState resolution = new unnamed.SmsState(activity, phoneInput, this.conversation, (byte)5, false);
                unnamed.ApiClient api;
                String conversationId;
                String phone;
                String name;
                unnamed.SmsConversationStore inviteStore;

                // Whitespace-only entries count as empty, and a missing or inactive conversation
                // also blocks the invite; for example, a name of two spaces lands in this branch.
                if (conversation == null || !conversation.isActive() || phoneNumber == null || displayName == null
                        || phoneNumber.trim().isEmpty() || displayName.trim().isEmpty()) {
                    android.widget.Toast.makeText(activity, "이름과 휴대전화번호를 확인해 주세요.", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    api = client.api;
                    conversationId = conversation.id;
                    // The trimmed values are the ones sent, so surrounding spaces never reach the
                    // request body.
                    phone = phoneNumber.trim();
                    name = displayName.trim();
                    inviteStore = new unnamed.SmsConversationStore(client, resolution, (byte)9);
                    org.json.JSONObject body = new org.json.JSONObject();
                    try {
                        body.put("customerPhone", phone);
                        body.put("displayName", name);
                        // A checked box sends "full" and an unchecked box sends "from_join".
                        body.put("historyAccess", fullAccess ? "full" : "from_join");
                    } catch (org.json.JSONException ex) {
                        // A JSON failure goes through the same onFailure callback a failed call
                        // would use, with status 0 and the code request_invalid, and no request is
                        // made.
                        inviteStore.onFailure(new unnamed.HttpResponse(0, "request_invalid"));
                        return;
                    }
                    // The path embeds the conversation id, so id c1 gives
                    // /api/messenger/conversations/c1/participants, and a fresh random UUID string
                    // is passed with each invite.
                    api.request("POST", unnamed.Strings.concat("/api/messenger/conversations/", conversationId, "/participants"), body, true, java.util.UUID.randomUUID().toString(), inviteStore);
                }
                return;
            }
            default: {
                unnamed.BackDispatcher client = (unnamed.BackDispatcher)owner;
                unnamed.Message selectedRequest = (unnamed.Message)firstInput;
                java.util.List participants = (java.util.List)secondInput;
                int[] selected = (int[])extra;
                kr.co.welbevik.callbackspike.MainActivity activity = (kr.co.welbevik.callbackspike.MainActivity)client.activity;
                // selected[0] must be a valid index into participants; a null entry passes this
                // line and is rejected by the validity check below.
                unnamed.Participant target = (unnamed.Participant)participants.get(selected[0]);
                android.app.Dialog loading = new android.app.AlertDialog.Builder(activity)
                        .setTitle("수신번호 확인 중")
                        .setMessage("선택한 상대와 보낸 메시지를 다시 검증하고 있습니다.")
                        .setCancelable(false)
                        .create();
                // The dialog is shown before validation and dismissed on the invalid path; on the
                // valid path it is handed to followUp instead.
                loading.show();

                unnamed.ChatManager controller = activity.conversationController;
                unnamed.SmsState followUp = new unnamed.SmsState(activity, loading, selectedRequest, (byte)6, false);
                boolean valid;

                unnamed.ApiClient api;
                unnamed.Conversation conversation;
                String conversationId;
                String membershipId;
                String requestId;
                unnamed.SmsState resolution;

                conversation = this.conversation;
                // Resolution needs a conversation, a target, and a message whose kind and body
                // pass Strings.canResolve. The target's state must also be invited or active, so a
                // target in any other state sets valid to false.
                if (conversation == null || target == null
                        || !unnamed.Strings.canResolve(selectedRequest.kind, selectedRequest.body)) {
                    valid = false;
                } else {
                    valid = "invited".equals(target.state) || "active".equals(target.state);
                }
                if (valid) {
                    api = controller.api;
                    conversationId = conversation.id;
                    membershipId = target.id;
                    requestId = selectedRequest.id;
                    // resolution is built from the controller and target and chains to followUp,
                    // which holds the progress dialog and the selected message.
                    resolution = new unnamed.SmsState(controller, target, followUp, (byte)9, false);
                    org.json.JSONObject body = new org.json.JSONObject();
                    try {
                        body.put("membershipId", membershipId);
                        body.put("messageId", requestId);
                    } catch (org.json.JSONException ex) {
                        resolution.onFailure(new unnamed.HttpResponse(0, "request_invalid"));
                        return;
                    }
                    // Unlike the invite request, this one passes null where the invite passes a
                    // random UUID.
                    api.request("POST", unnamed.Strings.concat("/api/messenger/conversations/", conversationId, "/sms-recipient-resolution"), body, true, null, resolution);
                } else {
                    loading.dismiss();
                    android.widget.Toast.makeText(activity, "문자 수신자를 다시 선택해 주세요.", android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
