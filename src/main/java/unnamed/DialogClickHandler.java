/*
 * Handles a press in one of three dialogs, picked by kind, and casts owner, primary and secondary
 * to the types that kind expects. Kind 0 drops a pending call record and its dispatch checkpoints
 * for one phone number. Kind 1 sends the chosen default access window to the settings endpoint.
 * Any other kind routes a list choice either to the invite dialog or to a details dialog for one
 * participant. That details dialog gets its expiry line from pendingInviteExpiry and its confirm
 * action from RemoveParticipantListener.
 */
package unnamed;

public final class DialogClickHandler implements android.content.DialogInterface.OnClickListener {
    public final byte kind;
    public final Object owner;
    public final Object primary;
    public final Object secondary;

    public DialogClickHandler(Object owner, Object primary, Object secondary, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void onClick(android.content.DialogInterface dialogInterface, int which) {
        byte kind = this.kind;
        Object secondary = this.secondary;
        Object primary = this.primary;
        Object owner = this.owner;

        switch (kind) {
            case 0: {
                kr.co.welbevik.callbackspike.MainActivity activity = (kr.co.welbevik.callbackspike.MainActivity)owner;
                unnamed.PendingCallStore store = (unnamed.PendingCallStore)primary;
                String phoneNumber = (String)secondary;
                // The stored record and the dispatch checkpoints are cleared for the same number
                // before the toast reports that this message was not sent.
                store.removeRecord(phoneNumber);
                new unnamed.CallbackMessageStore(activity, (byte)0).clearDispatchCheckpoints(phoneNumber);
                android.widget.Toast.makeText(activity, "이번 문자를 발송하지 않았습니다.", android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                kr.co.welbevik.callbackspike.MainActivity activity = (kr.co.welbevik.callbackspike.MainActivity)owner;
                java.util.ArrayList values = (java.util.ArrayList)primary;
                int[] selected = (int[])secondary;
                unnamed.ChatManager client = activity.conversationController;
                // selected[0] indexes values, which must hold non-null Integers because of
                // unboxing. Before the limits load the list is empty and nothing is saved.
                if (values.isEmpty()) return;
                // The picked value is sent as the default, and the client's maximumAccessDays goes
                // along unchanged; for example, picking index 2 of [7, 14, 30] sends 30.
                int days = (Integer)values.get(selected[0]);
                unnamed.ApiClient api = client.api;
                int providerMax = client.maximumAccessDays;
                unnamed.ResponseHandler responseHandler3 = new unnamed.ResponseHandler(client, (byte)8);
                // The response handler is wrapped by this store, which also receives the local
                // JSON failure below.
                unnamed.SmsConversationStore accessWindowStore = new unnamed.SmsConversationStore(client, responseHandler3, (byte)5);

                org.json.JSONObject body = new org.json.JSONObject();
                try {
                    body.put("defaultAccessDays", days);
                    body.put("maximumAccessDays", providerMax);
                    body.put("reason", "Android 앱에서 고객 기본 접속기간을 변경합니다");
                } catch (org.json.JSONException ex) {
                    accessWindowStore.onFailure(new unnamed.HttpResponse(0, "request_invalid"));
                    return;
                }
                api.request("PATCH", "/api/messenger/settings/access-window", body, true, null, accessWindowStore);
                return;
            }
            default: {
                unnamed.SmsConversationStore owner2 = (unnamed.SmsConversationStore)owner;
                unnamed.Conversation conversation = (unnamed.Conversation)primary;
                java.util.List participantList = (java.util.List)secondary;
                kr.co.welbevik.callbackspike.MainActivity activity = (kr.co.welbevik.callbackspike.MainActivity)owner2.source;
                // Row 0 of the list is the invite entry, so participant rows are shifted by one:
                // which 3 opens participantList.get(2).
                if (which == 0) {
                    activity.showInviteDialog(conversation);
                } else {
                    unnamed.Participant participant = (unnamed.Participant)participantList.get(which - 1);
                    // Only active or invited participants get the removal label. For any other
                    // state the positive button reads as a plain confirmation, and the listener
                    // receives canModerate false.
                    boolean canModerate = "active".equals(participant.state) || "invited".equals(participant.state);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                            .setTitle(participant.displayName);
                    // The message lists the phone and history visibility: "full" shows the whole
                    // record, and any other value shows only messages since joining. It then adds
                    // the status text and an expiry line that is empty unless an invite is
                    // pending.
                    String message = participant.phone
                            + "\n대화 공개: " + ("full".equals(participant.historyAccess) ? "전체 기록" : "참여 이후")
                            + "\n상태: " + kr.co.welbevik.callbackspike.MainActivity.participantStatusText(participant)
                            + pendingInviteExpiry(participant);
                    builder.setMessage(message)
                            .setNegativeButton("닫기", null)
                            .setPositiveButton(canModerate ? "대화방에서 내보내기" : "확인", new unnamed.RemoveParticipantListener(activity, canModerate, conversation, participant))
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Returns an expiry line that starts with a newline, and only for a pending invite with a
     * non-empty expiresAt. In every other case it returns an empty string, so the caller can
     * append the result unconditionally.
     */
    private static String pendingInviteExpiry(unnamed.Participant participant) {
        if (!"pending".equals(participant.inviteStatus) || participant.expiresAt == null || participant.expiresAt.isEmpty()) {
            return "";
        }
        try {
            java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
                    .ofPattern("yyyy.MM.dd HH:mm", java.util.Locale.KOREA);
            // expiresAt must be an ISO-8601 instant, as Instant.parse requires. It is shown in the
            // device's default zone with the pattern yyyy.MM.dd HH:mm, and any parse or format
            // error yields an empty line instead of breaking the dialog.
            return "\n초대번호 만료: " + formatter.format(java.time.Instant.parse(participant.expiresAt)
                    .atZone(java.time.ZoneId.systemDefault()));
        } catch (Exception ignored) {
            return "";
        }
    }
}
