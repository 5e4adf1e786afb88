/*
 * Loads a thumbnail of the image at uri, requested at 480 by 480, through the content resolver on
 * the thread that runs this task. It then posts to the UI thread to show the image and report the
 * result.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;
import android.widget.ImageView;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Decodes a preview of one image off the UI thread, then shows it and reports to the callback on
 * the UI thread.
 */
public final class ImageLoadTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final ImageView imageView;
    public final AttachmentLoadCallback callback;

    public ImageLoadTask(MainActivity activity, Uri uri, ImageView imageView, AttachmentLoadCallback callback, byte kind) {
        this.activity = activity;
        this.uri = uri;
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = activity.getContentResolver().loadThumbnail(uri, new Size(480, 480), null);
        } catch (Exception ignored) {
        }
        // A final copy is needed so the lambda can capture the result.
        final Bitmap loaded = bitmap;
        activity.runOnUiThread(() -> {
            if (loaded != null) imageView.setImageBitmap(loaded);
            // On failure the view keeps whatever image it already had, and the callback receives
            // false.
            callback.onLoaded(loaded != null);
        });
    }
}
