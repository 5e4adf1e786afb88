/*
 * Builds one SettingsSaveClickListener from the settings-sheet widgets, the value arrays, the
 * profile name and the activity. When the dialog is shown, it installs that listener directly on
 * the dialog's positive button. This replaces AlertDialog's default click handling, so whether the
 * sheet closes is left to the save listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Puts the save handler on the settings sheet's positive button once the dialog is shown, so a
 * failed save leaves the sheet open.
 */
public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {
    public final SettingsSaveClickListener saveListener;

    public SettingsDialogShowListener(AttachmentSlots settings, AlertDialog dialog, CheckBox flagCheckBox, CheckBox autoCheckBox,
                                      CheckBox optionCheckBox, EditText titleEdit, EditText contentEdit, Spinner modeSpinner,
                                      Spinner valueSpinner, Switch switchComponent, String profileName, MainActivity activity,
                                      int[] firstValues, int[] secondValues, int[] thirdValues, CheckBox[] checkBoxes) {
        // Every argument is forwarded unchanged; this listener keeps no other state.
        saveListener = new SettingsSaveClickListener(settings, dialog, flagCheckBox, autoCheckBox, optionCheckBox, titleEdit,
                contentEdit, modeSpinner, valueSpinner, switchComponent, profileName, activity, firstValues, secondValues,
                thirdValues, checkBoxes);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton has no button to return until the dialog is shown, so this runs in onShow; the
        // dialog is read from the save listener's field.
        saveListener.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(saveListener);
    }
}
