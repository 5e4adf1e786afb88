/*
 * Once its dialog is shown, replaces the positive button's click handler with a
 * MessageActionListener holding the dialog, both text fields and the activity, so a click no
 * longer dismisses the dialog by itself. The lookup sits in onShow because AlertDialog creates its
 * buttons only when shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import kr.co.welbevik.callbackspike.MainActivity;

public final class EditDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final EditText secondInput;

    public EditDialogListener(AlertDialog dialog, EditText firstInput, EditText secondInput, MainActivity ctx) {
        this.activity = ctx;
        this.dialog = dialog;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new MessageActionListener(alertDialog, firstInput, secondInput, activity));
    }
}
