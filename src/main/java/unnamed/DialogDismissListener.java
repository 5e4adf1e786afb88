/*
 * A dismiss handler whose owner and payload change type with kind. For kind 3, owner is an
 * InvitationRequest and payload is compared with the activity's currentDraftId. For any other
 * kind, owner is a MainActivity and payload is an AttachmentSlots, whose unused image files are
 * deleted.
 */
package unnamed;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * kind 1: the settings sheet closed. Imported images the rule does not end up using are deleted (the
 * new ones if not saved, the replaced ones if saved), and the activity drops the slots. kind 3: the
 * login-expired dialog of a callback draft closed, so the draft named by the tag may open again from
 * its notification.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Object owner;
    public final Object payload;
    public final byte kind;

    public DialogDismissListener(Object owner, Object payload, byte kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 3) {
            MainActivity activity = ((InvitationRequest) owner).activity;
            // The id is cleared only if it still matches, so a different draft opened meanwhile
            // keeps its id.
            if (payload != null && payload.equals(activity.currentDraftId)) activity.currentDraftId = null;
            return;
        }
        MainActivity activity = (MainActivity) owner;
        AttachmentSlots slots = (AttachmentSlots) payload;
        // When saved, paths is the new set and draft.images the old one. Example: old images a and
        // b, new images b and c. Saved deletes a; unsaved deletes c.
        List<String> kept = slots.saved ? slots.paths : slots.draft.images;
        CallbackImageStore images = new CallbackImageStore(activity);
        for (String uri : slots.saved ? slots.draft.images : slots.paths) {
            // A uri that is still kept, or whose file does not resolve, is skipped.
            File file = kept.contains(uri) ? null : images.resolveCallbackFile(uri);
            if (file != null) file.delete();
        }
        // The field is cleared only if it still points at these slots, so the slots of a sheet
        // opened later survive.
        if (activity.attachmentSlots == slots) activity.attachmentSlots = null;
    }
}
