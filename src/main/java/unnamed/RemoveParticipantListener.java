/*
 * A dialog button handler: when the user may moderate, it sends a DELETE for one participant of
 * one conversation through the controller's api. The reply goes to an SmsConversationStore of kind
 * 10 that is bound to the activity.
 */
package unnamed;

import android.content.DialogInterface;

import kr.co.welbevik.callbackspike.MainActivity;

// "대화방에서 내보내기": removes the participant, then toasts and refreshes (store kind 10).
public final class RemoveParticipantListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean canModerate;
    public final Conversation conversation;
    public final Participant participant;

    public RemoveParticipantListener(MainActivity activity, boolean canModerate, Conversation conversation, Participant participant) {
        this.activity = activity;
        this.canModerate = canModerate;
        this.conversation = conversation;
        this.participant = participant;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without moderation rights the click does nothing: no request is sent and nothing is
        // shown.
        if (!canModerate) {
            return;
        }
        ChatManager controller = activity.conversationController;
        // The path is built from the conversation id and the participant's membership id, so
        // conversation c1 and participant p2 give /api/messenger/conversations/c1/participants/p2.
        controller.api.request("DELETE", "/api/messenger/conversations/" + conversation.id + "/participants/" + participant.id,
                null, true, null, new SmsConversationStore(controller, new ActivityHolder(activity), (byte) 10));
    }
}
