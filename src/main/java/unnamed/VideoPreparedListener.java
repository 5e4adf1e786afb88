/*
 * Once the media is prepared, turns looping off, starts the video view and shows the controls for
 * 3000 ms, after which MediaController hides them.
 */
package unnamed;

import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoView videoView;
    public final MediaController controller;

    public VideoPreparedListener(VideoView videoView, MediaController controller) {
        this.videoView = videoView;
        this.controller = controller;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(false);
        videoView.start();
        controller.show(3000);
    }
}
