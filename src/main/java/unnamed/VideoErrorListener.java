package unnamed;

import android.media.MediaPlayer;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

// 영상 재생 오류 시 재시도 안내 토스트를 띄운다.
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {

    public final MainActivity activity;

    public VideoErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Because this returns true, MediaPlayer treats the error as handled and does not call the
     * completion listener afterwards.
     */
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // 항상 true를 반환해 오류를 처리된 것으로 표시한다.
        MainActivity activity = this.activity;
        Toast.makeText(
                activity,
                "영상을 재생하지 못했습니다. 다시 시도해 주세요.",
                Toast.LENGTH_SHORT
        ).show();
        return true;
    }
}
