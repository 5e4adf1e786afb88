/*
 * Runs when the dialog appears. It marks the window secure and, if there are attachment URIs,
 * disables the positive button and queues one image load per URI into the ImageView at the same
 * position. Every load callback gets the same one-element int and boolean arrays plus the button,
 * which gives them shared mutable state across the tasks. Last, it installs the send handler with
 * the store, identifiers, attempt number, draft and extra text.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

import kr.co.welbevik.callbackspike.MainActivity;

public final class ShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final ArrayList uris;
    public final ArrayList imageViews;
    public final PendingCallStore store;
    public final String callbackId;
    public final String phoneNumber;
    public final int attempt;
    public final CallbackDraft draft;
    public final String extraText;

    public ShowListener(MainActivity activity, AlertDialog dialog, ArrayList uris, ArrayList attachmentViews, PendingCallStore store, String callbackId, String phoneNumber, int attempt, CallbackDraft draft, String extraText) {
        this.activity = activity;
        this.dialog = dialog;
        this.uris = uris;
        this.imageViews = attachmentViews;
        this.store = store;
        this.callbackId = callbackId;
        this.phoneNumber = phoneNumber;
        this.attempt = attempt;
        this.draft = draft;
        this.extraText = extraText;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        MainActivity mainActivity = this.activity;
        if (this.dialog.getWindow() != null) {
            // Keeps the dialog out of screenshots and non-secure displays.
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The positive button is fetched here because AlertDialog creates its buttons when the
        // dialog is shown.
        Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ArrayList arrayList = this.uris;
        if (!arrayList.isEmpty()) {
            button.setEnabled(false);
            // One-element arrays give the callbacks built in the loop a counter and a flag they
            // can all change; each callback gets the same two arrays.
            int[] iArr = {0};
            boolean[] zArr = new boolean[1];
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                // imageViews is read in step with uris, so it must hold at least as many views as
                // there are URIs.
                ImageView imageView = (ImageView) this.imageViews.get(i2);
                Uri uri = (Uri) arrayList.get(i2);
                AttachmentLoadCallback loadCallback = new AttachmentLoadCallback(mainActivity, iArr, zArr, arrayList, button);
                mainActivity.ioExecutor.execute(new ImageLoadTask(mainActivity, uri, imageView, loadCallback, (byte) 0));
            }
        }
        // The handler is set even while loads are pending; only a later setEnabled(true) lets the
        // button be clicked.
        button.setOnClickListener(new SendClickHandler(mainActivity, this.store, this.callbackId, this.phoneNumber, this.attempt, this.dialog, this.draft, this.extraText));
    }
}
