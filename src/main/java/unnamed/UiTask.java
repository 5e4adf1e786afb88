/*
 * Runs one of five UI actions chosen by kind, each reading target, requestCode and payload as its
 * own types. Kind 0 reports a failed intent-sender launch as an activity result. Kinds 1 and 2
 * finish a download with an error or a photo dialog. Kind 3 continues an opened upload by
 * requesting its state. Any other kind validates an invitation response. Kinds 1 to 3 act only
 * while the ChatManager still treats the request as current.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final int requestCode;
    public final Object payload;

    /**
     * Kind 2 constructor; metadata is accepted but not stored.
     */
    public UiTask(ChatManager target, int requestCode, Bitmap payload, Attachment metadata) {
        this.kind = 2;
        this.target = target;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    public UiTask(Object target, int requestCode, Object payload, byte kind) {
        this.kind = kind;
        this.target = target;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    @Override
    public void run() {
        final byte kind = this.kind;
        switch (kind) {
            case 0:
                final ResultDispatcher dispatcher = (ResultDispatcher) this.target;
                final int activityRequestId = this.requestCode;
                final IntentSender.SendIntentException exception = (IntentSender.SendIntentException) this.payload;
                // Result code 0 is Activity.RESULT_CANCELED, and the exception travels under the
                // androidx SEND_INTENT_EXCEPTION extra.
                dispatcher.dispatch(activityRequestId, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception));
                return;
            case 1:
                final ChatManager client = (ChatManager) this.target;
                final int requestKey = this.requestCode;
                final HttpResponse response = (HttpResponse) this.payload;
                // A failure from an older request is ignored.
                if (client.isCurrentRequest(requestKey)) {
                    client.activeDownload = null;
                    // A 401 clears the token, logs out and shows the signed-out screen. Any other
                    // error closes the dialog and shows a toast, with a connection hint when the
                    // error is network_unavailable.
                    if (response.status == 401) {
                        client.accessToken = null;
                        client.logout();
                        client.activity.showSignedOut("로그인이 만료되었습니다.");
                    } else {
                        client.activity.dismissActiveDialog(false);
                        Toast.makeText(client.activity, "network_unavailable".equals(response.error) ? "네트워크 연결을 확인한 뒤 다시 시도해 주세요." : "안전한 첨부를 열지 못했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case 2:
                final ChatManager viewer = (ChatManager) this.target;
                final int currentRequest = this.requestCode;
                final Bitmap bitmap = (Bitmap) this.payload;
                // A stale bitmap, or one whose activity is going away, is recycled at once since
                // it will not be shown.
                if (!viewer.isCurrentRequest(currentRequest)) {
                    bitmap.recycle();
                    return;
                }
                viewer.activeDownload = null;
                final MainActivity mainActivity = viewer.activity;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    bitmap.recycle();
                    return;
                }
                mainActivity.dismissActiveDialog(false);
                // The activity keeps a reference to the bitmap being shown.
                mainActivity.previewBitmap = bitmap;
                LinearLayout layout = new LinearLayout(mainActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(mainActivity.dp(12), mainActivity.dp(4), mainActivity.dp(12), mainActivity.dp(8));
                ImageView imageView = new ImageView(mainActivity);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setContentDescription("안전 검사된 사진");
                imageView.setImageBitmap(bitmap);
                // Height is 64% of the screen, capped at dp(560) but never below dp(240). On a
                // 2000-pixel screen that share is 1280, used unless dp(560) is smaller or dp(240)
                // is larger.
                int maxHeight = Math.min(mainActivity.dp(560), Math.round(mainActivity.getResources().getDisplayMetrics().heightPixels * 0.64f));
                layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(mainActivity.dp(240), maxHeight)));
                TextView notice = mainActivity.createTextView("앱 전용 임시 파일은 표시 전에 삭제되었습니다. 저장·공유 기능은 제공하지 않습니다.", 11.0f, ThemeColors.secondaryTextColor, false);
                notice.setPadding(mainActivity.dp(4), mainActivity.dp(10), mainActivity.dp(4), 0);
                layout.addView(notice);
                mainActivity.showDialogWindow(new AlertDialog.Builder(mainActivity).setTitle("사진").setView(layout).setNegativeButton("닫기", null).create());
                return;
            case 3:
                final ChatManager client2 = (ChatManager) this.target;
                final int openRequestId = this.requestCode;
                final PendingUpload openedSession = (PendingUpload) this.payload;
                // Goes on only while this id and PendingUpload are still current, and only once an
                // uploadId exists.
                if (!client2.isCurrentUpload(openRequestId, openedSession)) {
                    return;
                }
                final String myId = openedSession.uploadId;
                if (myId != null) {
                    final ApiClient apiClient = client2.api;
                    final String conversationId = openedSession.conversation.id;
                    // Two UploadCallbacks for the same request, kinds 8 and 9, are handed to the
                    // step callback.
                    final UploadCallback resultCallback = new UploadCallback(client2, openRequestId, openedSession, (byte) 8);
                    final UploadCallback finalResultCallback = new UploadCallback(client2, openRequestId, openedSession, (byte) 9);
                    apiClient.getMediaUpload(conversationId, myId, new UploadStepCallback(client2, openRequestId, resultCallback, finalResultCallback));
                }
                return;
            default:
                // Here target is the response JSON, requestCode the expiresIn that was asked for,
                // and payload the InvitationCallback.
                final JSONObject body = (JSONObject) this.target;
                final int expectedExpiresIn = this.requestCode;
                final InvitationCallback callbacks = (InvitationCallback) this.payload;
                try {
                    final JSONObject invitation = body.getJSONObject("invitation");
                    final String conversationCode = invitation.getString("conversationCode");
                    final String joinUrl = invitation.getString("joinUrl");
                    final int expiresIn = invitation.optInt("expiresIn", 0);
                    final Uri parsedJoinUrl = Uri.parse(joinUrl);
                    // Every condition must hold: a six-digit code, and expiresIn equal to the
                    // requested value. The join URL must be at most 2048 characters, http or
                    // https, with a host. Customer consent must be required, retentionDays exactly
                    // 90, and requiresSmsOtp present and false, since a missing flag counts as
                    // true.
                    if (!conversationCode.matches("^[0-9]{6}$")
                            || expiresIn != expectedExpiresIn
                            || joinUrl.length() > 2048
                            || !("https".equals(parsedJoinUrl.getScheme()) || "http".equals(parsedJoinUrl.getScheme()))
                            || parsedJoinUrl.getHost() == null
                            || !invitation.optBoolean("requiresCustomerConsent", false)
                            || invitation.optInt("retentionDays", 0) != 90
                            || invitation.optBoolean("requiresSmsOtp", true)) {
                        // Thrown so rule failures share the catch with missing or mistyped fields,
                        // all ending in showError.
                        throw new JSONException("callback_invitation_invalid");
                    }
                    callbacks.accept(new ResponseContext(expiresIn, conversationCode, joinUrl));
                    return;
                } catch (JSONException error) {
                    callbacks.showError("메신저 대화번호를 확인할 수 없습니다.");
                    return;
                }
        }
    }
}
