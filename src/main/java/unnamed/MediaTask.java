/*
 * Runs one of several media and upload steps, chosen by the kind byte, with its inputs held in
 * three untyped slots. Kinds 0 and 1 query a picked URI through the content resolver and hand the
 * result to the activity's UI thread. Kind 2 opens a video dialog. Kind 3 routes an HTTP response,
 * and any other kind passes a JSON body to a response callback. Kinds 2 and above act only while
 * their generation still matches the controller's current request, so late results are dropped.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Size;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Map;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONObject;

public final class MediaTask implements Runnable {
    /**
     * Holds a MainActivity for kinds 0 and 1, a ChatManager for kind 2, and an UploadStepCallback
     * for all other kinds.
     */
    public final Object target;

    /**
     * Holds a Uri for kinds 0 and 1, an Attachment for kind 2, an HttpResponse for kind 3, and a
     * ResponseCallback otherwise.
     */
    public final Object payload;

    /**
     * Holds the media token (kind 0), AttachmentSlots (kind 1), a MediaUrl (kind 2), a Listener
     * (kind 3), or a JSONObject otherwise.
     */
    public final Object extra;

    public final byte kind;

    /**
     * Is forwarded to the UI task for kinds 0 and 1, and compared against the controller's current
     * generation for the other kinds.
     */
    public final int requestId;

    public MediaTask(MainActivity activity, Uri mediaUri, int generation, String mediaToken) {
        this.kind = 0;
        this.target = activity;
        this.payload = mediaUri;
        this.requestId = generation;
        this.extra = mediaToken;
    }

    public MediaTask(MainActivity activity, Uri uri, AttachmentSlots buttons, int generation) {
        this.kind = 1;
        this.target = activity;
        this.payload = uri;
        this.extra = buttons;
        this.requestId = generation;
    }

        @Override
        public final void run() {
            byte kind = this.kind;
            switch (kind) {
                case 0: {
                    MainActivity activity = (MainActivity) this.target;
                    Uri uri = (Uri) this.payload;
                    int generation = this.requestId;
                    String mediaToken = (String) this.extra;
                    int ignored = MainActivity.initToken;
                    String mime = activity.getContentResolver().getType(uri);
                    long size = activity.queryFileSize(uri);
                    // validateMedia returns null for acceptable media, and a thumbnail is
                    // attempted only in that case.
                    String error = MediaRules.validateMedia(mime, size);
                    Bitmap bm = null;
                    if (error == null) {
                        try {
                            // Any failure to build the 480x360 thumbnail leaves bm null, so the
                            // validation result still reaches the UI without a preview.
                            bm = activity.getContentResolver().loadThumbnail(
                                    uri, new Size(480, 360), null);
                        } catch (Exception ignoredError) {}
                    }
                    // MediaCheckedTask receives the error, which is non-null when validation
                    // failed, together with the token, URI, type, size and bitmap.
                    activity.runOnUiThread(new MediaCheckedTask(activity, generation, error, mediaToken, uri, mime, size, bm));
                    break;
                }
                case 1: {
                    MainActivity activity = (MainActivity) this.target;
                    Uri uri = (Uri) this.payload;
                    AttachmentSlots buttons = (AttachmentSlots) this.extra;
                    int generation = this.requestId;
                    int ignored = MainActivity.initToken;
                    String mime = activity.getContentResolver().getType(uri);
                    long size = activity.queryFileSize(uri);
                    String error = null;
                    // Anything whose mediaKind is not 1 is rejected with a message that only
                    // photos may be chosen; a size of zero or below is rejected next.
                    if (MediaRules.mediaKind(mime) != 1) {
                        error = "사진 파일만 선택할 수 있습니다.";
                    } else if (size <= 0) {
                        error = "사진 파일의 크기를 확인할 수 없습니다.";
                    }
                    String storedUri = null;
                    if (error == null) {
                        try {
                            // On success the stored URI from importImage is what the UI receives;
                            // an IOException becomes an error, and storedUri stays null.
                            storedUri = new CallbackImageStore(activity).importImage(uri, mime);
                        } catch (IOException e) {
                            error = "사진을 앱 저장공간에 저장하지 못했습니다. 다른 사진을 선택해 주세요.";
                        }
                    }
                    activity.runOnUiThread(new ClientEventTask(activity, buttons, storedUri, error, generation));
                    break;
                }
                case 2: {
                    ChatManager controller = (ChatManager) this.target;
                    int generation = this.requestId;
                    Attachment request = (Attachment) this.payload;
                    MediaUrl playback = (MediaUrl) this.extra;
                    // A stale generation skips everything, including clearing activeDownload.
                    if (controller.isCurrentRequest(generation)) {
                        controller.activeDownload = null;
                        MainActivity activity = controller.activity;
                        // No dialog is built for an activity that is finishing or already
                        // destroyed.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            // The playback info must match the requested attachment in both id and
                            // version; a mismatch closes the dialog and shows a toast instead.
                            if (request.id.equals(playback.mediaId) && request.version == playback.version) {
                                activity.dismissActiveDialog(false);
                                LinearLayout layout = new LinearLayout(activity);
                                layout.setOrientation(LinearLayout.VERTICAL);
                                layout.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(8));
                                VideoView view = new VideoView(activity);
                                activity.videoView = view;
                                view.setBackgroundColor(Color.BLACK);
                                view.setContentDescription("안전 검사된 영상 재생기");
                                // The height is 58% of the screen height, capped at dp(480) and
                                // then raised to at least dp(240); a 2,000-pixel-tall screen gives
                                // 1,160 before the cap.
                                int height = Math.min(activity.dp(480),
                                        Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.58F));
                                layout.addView(view, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(activity.dp(240), height)));
                                TextView note = activity.createTextView("영상은 저장하지 않고 권한이 확인된 구간만 암호화 연결로 재생합니다.",
                                        11.0F, ThemeColors.secondaryTextColor, false);
                                note.setPadding(activity.dp(6), activity.dp(10), activity.dp(6), 0);
                                layout.addView(note);
                                activity.showDialogWindow(new AlertDialog.Builder(activity).setTitle("영상").setView(layout)
                                        .setNegativeButton("닫기", null).create());
                                MediaController controls = new MediaController(activity);
                                controls.setAnchorView(view);
                                view.setMediaController(controls);
                                view.setOnPreparedListener(new VideoPreparedListener(view, controls));
                                view.setOnErrorListener(new VideoErrorListener(activity));
                                // The headers are passed with the URI so that the player's
                                // requests carry them.
                                view.setVideoURI(Uri.parse((String) playback.url), (Map) playback.headers);
                                view.requestFocus();
                            } else {
                                activity.dismissActiveDialog(false);
                                Toast.makeText(activity, "영상 재생 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    UploadStepCallback callback = (UploadStepCallback) this.target;
                    int generation = this.requestId;
                    HttpResponse response = (HttpResponse) this.payload;
                    Listener handler = (Listener) this.extra;
                    ChatManager controller = callback.target;
                    // A response is ignored once the session is gone or a newer request has raised
                    // generation.
                    if (controller.activeUpload != null && generation == controller.generation) {
                        // A 401 clears the upload and access token, logs out, and shows the
                        // signed-out screen; every other status goes to the handler.
                        if (response.status == 401) {
                            controller.activeUpload = null;
                            controller.accessToken = null;
                            controller.logout();
                            controller.activity.showSignedOut("로그인이 만료되었습니다.");
                        } else {
                            handler.onEvent(response);
                        }
                    }
                    break;
                }
                default: {
                    UploadStepCallback callback = (UploadStepCallback) this.target;
                    int generation = this.requestId;
                    ResponseCallback upload = (ResponseCallback) this.payload;
                    JSONObject body = (JSONObject) this.extra;
                    ChatManager controller = callback.target;
                    // The session is read once, so failUpload receives the same session that
                    // passed the check.
                    PendingUpload session = controller.activeUpload;
                    if (session != null && generation == controller.generation) {
                        try {
                            upload.handleResponse(body);
                        } catch (Exception e) {
                            // Any exception while handling the body fails the upload with a
                            // message that the server's upload response could not be verified.
                            controller.failUpload(generation, session, "서버의 업로드 응답을 확인할 수 없습니다.");
                        }
                    }
                    break;
                }
            }
        }

    /**
     * Is the only constructor that can set kinds 2 and above; kind picks how run casts the three
     * slots.
     */
    public MediaTask(Object target, int requestId, Object payload, Object extra, byte kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
        this.extra = extra;
    }
}
