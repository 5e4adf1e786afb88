/*
 * One listener exists for each slot and kind, and index selects the slot both in the request code
 * and in the paths list.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * kind 0 opens the image picker for slot index; MainActivity receives the result under request code
 * PICK_IMAGE_REQUEST + index and imports it with MediaTask. kind 1 empties the slot.
 */
public final class AttachmentClickListener implements View.OnClickListener {
    public static final int PICK_IMAGE_REQUEST = 7100;
    public final MainActivity activity;
    public final AttachmentSlots slots;
    public final int index;
    public final byte kind;

    public AttachmentClickListener(MainActivity activity, AttachmentSlots slots, int index, byte kind) {
        this.activity = activity;
        this.slots = slots;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream. For
            // example, slot 2 uses request code 7100 + 2 = 7102.
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_IMAGE_REQUEST + index);
            return;
        }
        // set returns the slot's previous path, which is handed to deleteAttachmentFile; the slot
        // is then redrawn from the updated list.
        activity.deleteAttachmentFile(slots, slots.paths.set(index, ""));
        activity.bindAttachmentSlot(slots, index);
    }
}
