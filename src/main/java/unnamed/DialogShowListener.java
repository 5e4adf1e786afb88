/*
 * Configures an AlertDialog once it is on screen, with mode choosing one of two setups. Both set
 * FLAG_SECURE on the window, which keeps its content out of screenshots and non-secure displays.
 * Mode 0 reads payload as an SmsDraft and gives the positive button a MessageActionListener; any
 * other mode reads payload as a List and wires the neutral button to an ActionClickListener. The
 * buttons are looked up in onShow because AlertDialog creates them only when shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import kr.co.welbevik.callbackspike.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final byte mode;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Object payload;

    /**
     * b selects the setup in onShow: 0 is the message setup and every other value is the list
     * setup; payload must match it or the cast throws ClassCastException.
     */
    public DialogShowListener(MainActivity activity, AlertDialog dialog, Object payload, byte b) {
        this.mode = b;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0: {
                SmsDraft message = (SmsDraft) this.payload;
                AlertDialog alertDialog = this.dialog;
                Window window = alertDialog.getWindow();
                // getWindow() can return null, in which case the secure flag is skipped and the
                // button is still wired.
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                // Setting a click listener directly replaces the
                // default handler, so a click no longer dismisses the dialog by itself.
                View button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new MessageActionListener(this.activity, message, alertDialog, button, (byte) 0));
                break;
            }
            default: {
                List list = (List) this.payload;
                AlertDialog alertDialog = this.dialog;
                Window window = alertDialog.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                // The neutral button stays disabled while the list is empty.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!list.isEmpty());
                // The listener is installed even while the button is disabled; it is passed the
                // same dialog it belongs to.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener(this.activity, alertDialog, (byte) 1));
                break;
            }
        }
    }
}
