/*
 * Edits go to the copied paths list, so draft.images stays unchanged while the sheet is open.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The three image slots of an open settings sheet. paths starts as a copy of the draft's images and
 * holds the current choice; saved turns true once the sheet was saved.
 */
public final class AttachmentSlots {
    public final CallbackDraft draft;
    public final ArrayList<String> paths;
    /**
     * The views for slot i sit at index i, and both arrays hold three entries.
     */
    public final ImageView[] imageViews = new ImageView[3];
    public final TextView[] labels = new TextView[3];
    public AlertDialog dialog;
    public boolean saved;

    public AttachmentSlots(CallbackDraft draft) {
        this.draft = draft;
        this.paths = new ArrayList<>(draft.images);
    }
}
