/*
 * Opens the system content picker for one openable file, with the dialog row choosing photo or
 * video.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import kr.co.welbevik.callbackspike.MainActivity;

// Kind 5: row 0 picks a photo, row 1 a video; the result comes back to the activity as request 1004.
public final class MediaPickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MediaPickListener(MainActivity activity, byte kind) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row 0 asks for images; any other row asks for video.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(which == 0 ? "image/*" : "video/*");
        // Request code 1004 identifies this pick when the activity receives the result.
        activity.startActivityForResult(intent, 1004);
    }
}
