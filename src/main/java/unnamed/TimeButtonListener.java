/*
 * Lets the user pick a time of day for one setting. The value lives in the one-element array cell,
 * so the code holding that array sees the update once the dialog is done.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Opens a 24-hour time picker on the minute in cell[0]; the picked time is written back as minutes
 * after midnight and shown on the button.
 */
public final class TimeButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button button;
    public final int[] cell;

    public TimeButtonListener(MainActivity activity, Button button, int[] cell, byte kind) {
        this.activity = activity;
        this.button = button;
        this.cell = cell;
    }

    @Override
    public void onClick(View view) {
        // Opens on the stored value split back into hour and minute, in 24-hour mode. Example:
        // picking 9:05 stores 545 and shows "09:05".
        new TimePickerDialog(activity, (v, hour, minute) -> {
            cell[0] = hour * 60 + minute;
            button.setText(Strings.formatTime(cell[0]));
        }, cell[0] / 60, cell[0] % 60, true).show();
    }
}
