/*
 * Click listener that keeps the start and end time buttons in step with a checkbox.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Enables the two time buttons only while the blocked-time box is checked.
 */
public final class BlockTimeToggleListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public final Button startButton;
    public final Button endButton;

    public BlockTimeToggleListener(CheckBox checkBox, Button startButton, Button endButton, byte kind) {
        this.checkBox = checkBox;
        this.startButton = startButton;
        this.endButton = endButton;
    }

    @Override
    public void onClick(View view) {
        // The box is read when the click is handled, so both buttons take its state at that
        // moment, together.
        startButton.setEnabled(checkBox.isChecked());
        endButton.setEnabled(checkBox.isChecked());
    }
}
