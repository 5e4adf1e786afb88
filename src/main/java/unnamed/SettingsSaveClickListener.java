/*
 * Handles the save button of a settings dialog. It reads the checkbox, spinner, switch and text
 * inputs, builds a CallbackDraft, and writes it and the messenger access flags through the
 * activity's messageStore. On success it marks the AttachmentSlots as saved, shows a toast, closes
 * the dialog and switches to tab 1. If the profile is enabled while the activity is not active, it
 * also posts action 3. An IllegalArgumentException instead shows a warning toast.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

public final class SettingsSaveClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AlertDialog dialog;
    public final AttachmentSlots settings;
    public final CheckBox flagCheckBox;
    public final CheckBox notifyCheckBox;
    public final CheckBox soundCheckBox;
    public final CheckBox[] checkBoxes;
    public final EditText contentEdit;
    public final EditText titleEdit;
    public final String profileName;
    public final Spinner modeSpinner;
    public final Spinner valueSpinner;
    public final Switch enabledSwitch;
    public final int[] firstValues;
    public final int[] secondValues;
    /**
     * Indexed by valueSpinner's selected position, so it needs an entry for every spinner item;
     * firstValues and secondValues are read only at index 0.
     */
    public final int[] spinnerValues;

    public SettingsSaveClickListener(AttachmentSlots settings, AlertDialog dialog,
                                     CheckBox flagCheckBox, CheckBox autoCheckBox,
                                     CheckBox optionCheckBox, EditText titleEdit,
                                     EditText contentEdit, Spinner modeSpinner, Spinner valueSpinner,
                                     Switch switchComponent, String profileName, MainActivity activity,
                                     int[] firstValues, int[] secondValues, int[] thirdValues, CheckBox[] checkBoxes)
    {
        this.settings = settings;
        this.dialog = dialog;
        this.flagCheckBox = flagCheckBox;
        // The autoCheckBox parameter is stored as notifyCheckBox, and optionCheckBox as
        // soundCheckBox.
        this.notifyCheckBox = autoCheckBox;
        this.soundCheckBox = optionCheckBox;
        this.titleEdit = titleEdit;
        this.contentEdit = contentEdit;
        this.modeSpinner = modeSpinner;
        this.valueSpinner = valueSpinner;
        this.enabledSwitch = switchComponent;
        this.profileName = profileName;
        this.activity = activity;
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.spinnerValues = thirdValues;
        this.checkBoxes = checkBoxes;
    }

    @Override
    public final void onClick(View view) {
        final MainActivity activity = this.activity;
        final String profileName = this.profileName;
        final Switch s = this.enabledSwitch;
        final Spinner modeSpinner = this.modeSpinner;
        final CheckBox flagCheckBox = this.flagCheckBox;
        final int[] firstValues = this.firstValues;
        final int[] secondValues = this.secondValues;
        final EditText titleEdit = this.titleEdit;
        final EditText contentEdit = this.contentEdit;
        final AttachmentSlots settings = this.settings;
        final CheckBox notifyCheckBox = this.notifyCheckBox;
        final CheckBox soundCheckBox = this.soundCheckBox;
        final int[] spinnerValues = this.spinnerValues;
        final Spinner valueSpinner = this.valueSpinner;
        final Dialog dialog = this.dialog;

        // Bit i is set when checkBoxes[i] is checked.
        int m = 0x0;
        // Example: boxes 0 and 2 checked give m = 1 | 4 = 5, and no boxes checked give 0.
        for (int i = 0; i < this.checkBoxes.length; i++) {
            if (this.checkBoxes[i].isChecked()) {
                m |= (0x1 << i);
            }
        }

        try {
            final boolean enabled = s.isChecked();
            final CallbackDraft callback = new CallbackDraft(
                    profileName,
                    enabled,
                    modeSpinner.getSelectedItemPosition(),
                    m,
                    flagCheckBox.isChecked(),
                    firstValues[0],
                    secondValues[0],
                    titleEdit.getText().toString(),
                    contentEdit.getText().toString(),
                    settings.paths
            );

            // Settings are written before messenger access, so a failure in the second call leaves
            // the first already saved.
            activity.messageStore.saveSettings(callback);
            activity.messageStore.saveMessengerAccess(profileName, notifyCheckBox.isChecked(),
                    soundCheckBox.isChecked(), spinnerValues[valueSpinner.getSelectedItemPosition()]
            );

            // isActive is read before the dialog closes and switchTab(1) runs, so the decision
            // reflects the state at click time.
            final boolean post = enabled && !activity.isActive();

            // Set only after both store calls return, so a thrown exception leaves saved
            // unchanged.
            settings.saved = true;
            Toast.makeText(activity, "통화 후 문자 설정을 저장했습니다.", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            activity.switchTab(1);

            // Posting defers action 3 to a later pass of the UI thread, after switchTab(1) has run.
            if (post) activity.contentFrame.post(new ActivityActionRunnable(activity, (byte) 3));

        } catch (IllegalArgumentException ex) {
            // Reached from the draft constructor or either save call; the dismiss and tab switch
            // are skipped, so the dialog stays open for the user to correct the input.
            Toast.makeText(activity, "제목과 문자 내용을 확인해 주세요.", Toast.LENGTH_LONG).show();
        }
    }
}
