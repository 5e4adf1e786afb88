/*
 * Records a dialog click or starts sign-in, depending on which constructor built the listener. The
 * int[] constructor stores the clicked index in holder[0], which the creator of that array reads
 * afterwards. The InvitationRequest constructor, used with kind 3, calls startSignIn on the
 * request's activity.
 */
package unnamed;

import android.content.DialogInterface;

// Writes the picked row into holder[0]; kind 3 is the "로그인" button of an expired session and starts sign-in.
public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final int[] holder;
    public final InvitationRequest invitationRequest;
    public final byte kind;

    public ChoiceListener(int[] holder, byte kind) {
        this.holder = holder;
        this.invitationRequest = null;
        this.kind = kind;
    }

    public ChoiceListener(InvitationRequest invitationRequest, byte kind) {
        this.holder = null;
        this.invitationRequest = invitationRequest;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 3) {
            invitationRequest.activity.conversationController.startSignIn(invitationRequest.activity);
        } else {
            // which is the clicked row index. The InvitationRequest constructor leaves holder
            // null, so that constructor must only be paired with kind 3.
            holder[0] = which;
        }
    }
}
