/*
 * Runs the messenger for MainActivity through ApiClient: every request is asynchronous, and its
 * result comes back through a callback object that calls into this class or the activity. Sign-in
 * keeps its state and verifier in session preferences between startSignIn and completeSignIn.
 * Opening a conversation calls reset and then syncs messages; connect and sendText use the id it
 * leaves. Uploads run dispatch, createUpload, handleUpload and putContent, returning to
 * handleUpload until the upload is ready. Every upload step first checks isCurrentUpload against
 * generation and activeUpload.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messenger controller: sign-in, the conversation list, the open conversation with its
 * realtime socket, uploads and attachment downloads. generation changes whenever the open
 * conversation changes, so late results of an older one are dropped.
 */
public final class ChatManager {
    /**
     * Passed as redirect_uri in the authorize request that startSignIn builds.
     */
    public static final String REDIRECT_URI = "kr.co.welbevik.callbackspike://oauth/callback";
    public final MainActivity activity;
    public final ApiClient api;
    public final Handler mainHandler;
    public final ContentResolver contentResolver;
    public final int screenWidth;
    public final int screenHeight;
    public int generation;
    public String conversationId;
    /**
     * Highest message sequence seen in the open conversation; sendText only raises it, and reset
     * sets it to 0.
     */
    public long lastSequence;
    /**
     * Set by connect before the ticket request and cleared by reset.
     */
    public boolean realtimeActive;
    public RealWebSocket webSocket;
    /**
     * The one upload that isCurrentUpload accepts; replacing or clearing it makes the old upload's
     * callbacks do nothing.
     */
    public PendingUpload activeUpload;
    /**
     * Bumped by cancelPending; a download compares its requestId with it through isCurrentRequest.
     */
    public int attachmentCounter;
    public RealCall activeDownload;
    public String accessToken;
    public int defaultAccessDays;
    public int maximumAccessDays;

    public ChatManager(MainActivity activity, ApiClient api, Handler mainHandler) {
        this.activity = activity;
        this.api = api;
        this.mainHandler = mainHandler;
        this.contentResolver = activity.getContentResolver();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    // Opens the authorize page with a new state and PKCE verifier; the redirect comes back to completeSignIn.
    public void startSignIn(Activity from) {
        SecureRandom random = new SecureRandom();
        String state = randomToken(random);
        String verifier = randomToken(random);
        String challenge;
        try {
            // The challenge is the SHA-256 of the verifier's ASCII bytes in unpadded base64url,
            // matching code_challenge_method S256 below.
            challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException error) {
            activity.showError("로그인을 시작하지 못했습니다.");
            return;
        }
        // Saved so completeSignIn can check the returned state, reuse the verifier and time the
        // attempt; apply writes to disk in the background.
        api.session.prefs.edit().putString("pending_state", state).putString("pending_verifier", verifier)
                .putLong("pending_created_at", System.currentTimeMillis()).apply();
        Uri uri = Uri.parse(api.baseUrl + "/oauth/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", "somssi-android")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256").build();
        try {
            // With no app to view the URI, the saved values stay until the next startSignIn
            // overwrites them or completeSignIn clears them.
            from.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            activity.showError("웹 브라우저를 열 수 없습니다.");
        }
    }

    // The redirect must carry the stored state within 10 minutes; the code is then exchanged (ResponseHandler mode 6).
    public void completeSignIn(Uri redirect) {
        SharedPreferences prefs = api.session.prefs;
        String state = redirect.getQueryParameter("state");
        String code = redirect.getQueryParameter("code");
        String verifier = prefs.getString("pending_verifier", null);
        // A missing pending_created_at counts as 0, so the age is huge and the check fails;
        // 600_000 ms is the 10-minute window.
        boolean valid = code != null && state != null && verifier != null && state.equals(prefs.getString("pending_state", null))
                && System.currentTimeMillis() - prefs.getLong("pending_created_at", 0L) < 600_000L;
        // clearPendingAuth runs on both outcomes; verifier was already copied to a local for the
        // exchange below.
        api.session.clearPendingAuth();
        if (!valid) {
            activity.showError("로그인 요청을 확인할 수 없습니다. 다시 시도해 주세요.");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("code", code).put("codeVerifier", verifier).put("state", state).put("installationId", api.session.getInstallationId());
        } catch (JSONException error) {
            // A JSON failure ends the sign-in with no message shown.
            return;
        }
        api.request("POST", "/api/messenger/auth/token", body, false, null,
                new SmsConversationStore(this, new ResponseHandler(this, (byte) 6), (byte) 5));
    }

    /**
     * 32 random bytes give a 43-character unpadded base64url token; it is used for both state and
     * verifier.
     */
    static String randomToken(SecureRandom random) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public void logout() {
        // reset runs first, so the socket, download and upload end before the session is cleared.
        reset();
        api.session.clearSession();
        activity.showSignedOut(null);
    }

    public void refresh() {
        // ResponseHandler mode 0 receives the conversation list.
        api.request("GET", "/api/messenger/conversations", null, true, null,
                new SmsConversationStore(this, new ResponseHandler(this, (byte) 0), (byte) 5));
    }

    // Leaves the open conversation: its socket, download and upload end, and their late results are dropped.
    public void reset() {
        // Bumped first, so callbacks still holding the old generation fail isCurrentUpload.
        generation++;
        // Also bumps attachmentCounter, so an attachment copy in progress fails its next
        // isCurrentRequest check.
        cancelPending();
        if (activeUpload != null && activeUpload.activeRequest != null) activeUpload.activeRequest.cancel();
        activeUpload = null;
        // Close code 1000 is the WebSocket normal closure.
        if (webSocket != null) webSocket.close(1000, null);
        webSocket = null;
        realtimeActive = false;
        conversationId = null;
        lastSequence = 0L;
    }

    public void openConversation(Conversation conversation) {
        reset();
        conversationId = conversation.id;
        // Sync asks for messages after sequence 0, with an empty list handed to
        // MessageSyncCallback.
        syncMessages(conversation.id, 0L, new ArrayList<>());
    }

    public void syncMessages(String id, long afterSequence, ArrayList<Message> messages) {
        api.request("GET", "/api/messenger/conversations/" + id + "/messages?afterSequence=" + afterSequence, null, true, null,
                new SmsConversationStore(this, new MessageSyncCallback(this, id, messages, afterSequence), (byte) 5));
    }

    public void markRead(Conversation conversation, long sequence) {
        JSONObject body = new JSONObject();
        try {
            body.put("sequence", sequence);
        } catch (JSONException error) {
            return;
        }
        // Read marks are fire-and-forget; any result goes to NO_OP_CALLBACK.
        api.request("POST", "/api/messenger/conversations/" + conversation.id + "/read", body, true, null, SharedCallbacks.NO_OP_CALLBACK);
    }

    // Asks for a realtime ticket for the open conversation; UploadCallback's default branch opens the socket.
    public void connect() {
        // Does nothing without an open conversation, or while a socket object exists.
        if (conversationId == null || webSocket != null) return;
        realtimeActive = true;
        // The callback carries this moment's generation and id, so a ticket that arrives after
        // reset can be told apart.
        api.request("POST", "/api/messenger/conversations/" + conversationId + "/realtime-tickets", null, true, null,
                new SmsConversationStore(this, new UploadCallback(this, generation, conversationId, (byte) 2), (byte) 5));
    }

    public void sendText(String text) {
        // Captured so the reply is checked against the conversation that is open when it arrives.
        String id = conversationId;
        if (id == null) return;
        // A fresh UUID is sent with the text on each call; the reply's message object is parsed
        // before the id check.
        api.sendMessage(id, UUID.randomUUID().toString(), text, null, new SmsConversationStore(this, (ResponseCallback) json -> {
            Message message = parseMessage(json.getJSONObject("message"));
            if (!id.equals(conversationId)) return;
            // Only moves forward: with lastSequence 12 and a reply at 9, it stays 12.
            lastSequence = Math.max(lastSequence, message.sequence);
            activity.onMessageReceived(id, message);
            activity.clearComposer();
        }, (byte) 5));
    }

    public void updateStatus(Conversation conversation, String status) {
        patchConversation(conversation, "status", status, (byte) 3);
    }

    public void rename(Conversation conversation, String title) {
        patchConversation(conversation, "title", title, (byte) 1);
    }

    /**
     * Sends a one-key PATCH body; mode picks the ResponseHandler branch, 3 for status and 1 for
     * title.
     */
    void patchConversation(Conversation conversation, String key, String value, byte mode) {
        JSONObject body = new JSONObject();
        try {
            body.put(key, value);
        } catch (JSONException error) {
            return;
        }
        api.request("PATCH", "/api/messenger/conversations/" + conversation.id, body, true, null,
                new SmsConversationStore(this, new ResponseHandler(this, mode), (byte) 5));
    }

    // Asks for a conversation code that a callback SMS can carry; ResponseHandlerTask type 0 takes the answer.
    public void requestInvitation(InvitationRequest invitationRequest) {
        JSONObject body = new JSONObject();
        try {
            body.put("expiresIn", invitationRequest.expiresIn);
        } catch (JSONException error) {
            return;
        }
        // The request object is also the callback, wrapped by SmsConversationStore with mode 11.
        api.request("POST", "/api/messenger/callback-invitations", body, true, null, new SmsConversationStore(this, invitationRequest, (byte) 11));
    }

    // Attachments being viewed: only the latest request (attachmentCounter) counts; a cancel ends it.

    public void cancelPending() {
        // Incremented before the cancel, so a copy loop already running stops on its next chunk
        // even if cancel does not reach it.
        attachmentCounter++;
        if (activeDownload != null) activeDownload.cancel();
        activeDownload = null;
    }

    public boolean isCurrentRequest(int requestId) {
        return requestId == attachmentCounter;
    }

    public void postApiError(int requestId, HttpResponse response) {
        // Runs on the main thread through UiTask mode 1, carrying requestId and response.
        mainHandler.post(new UiTask(this, requestId, response, (byte) 1));
    }

    public File createAttachmentTempFile() throws IOException {
        // Created in the cache directory, which deleteIfCacheFile requires before it deletes
        // anything.
        return File.createTempFile("attachment", ".tmp", activity.getCacheDir());
    }

    // Copies exactly length bytes; more, fewer, or a superseded request fail the copy.
    public void copyAttachmentStream(InputStream input, File file, long length, int requestId) throws IOException {
        try (InputStream in = input; FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // Checked before writing: with length 100 and 120 bytes offered, the chunk that
                // passes 100 is never written, and 80 bytes fail the size check after the loop. A
                // failed copy leaves the partial file for the caller.
                if (total > length || !isCurrentRequest(requestId)) throw new IOException("attachment_copy_failed");
                out.write(buffer, 0, read);
            }
            if (total != length) throw new IOException("attachment_size_mismatch");
        }
    }

    public void deleteIfCacheFile(File file) {
        // Deletes only files directly inside the cache directory; null and files elsewhere are
        // left alone.
        if (file != null && activity.getCacheDir().equals(file.getParentFile())) file.delete();
    }

    // Uploads: create, stream the content, wait until ready, then post the message that carries it.

    public void dispatch(PendingUpload upload) {
        // The old upload's request is cancelled; once activeUpload points elsewhere, its callbacks
        // fail isCurrentUpload.
        if (activeUpload != null && activeUpload.activeRequest != null) activeUpload.activeRequest.cancel();
        activeUpload = upload;
        // a send after a failed upload starts it afresh
        upload.attempts = 0;
        restartUpload(generation, upload);
    }

    public void cancelPending(int requestKey) {
        PendingUpload upload = activeUpload;
        // Acts only for the current generation, so a key from before reset is ignored.
        if (upload == null || requestKey != generation) return;
        // activeUpload is cleared before the cancel, so callbacks raised by it fail
        // isCurrentUpload; an upload already created on the server is then deleted.
        activeUpload = null;
        if (upload.activeRequest != null) upload.activeRequest.cancel();
        if (upload.uploadId != null) api.deleteMediaUpload(upload.conversation.id, upload.uploadId, SharedCallbacks.NO_OP_CALLBACK);
    }

    public boolean isCurrentUpload(int generation, PendingUpload upload) {
        // Both must match: the same generation and the same upload object, compared by reference.
        return generation == this.generation && upload == activeUpload;
    }

    static String uploadsPath(PendingUpload upload) {
        return "/api/messenger/conversations/" + upload.conversation.id + "/media/uploads";
    }

    void createUpload(int generation, PendingUpload upload) {
        JSONObject body = new JSONObject();
        try {
            // kind is image when MediaRules.mediaKind gives 1, and video for anything else.
            body.put("contentType", upload.contentType).put("size", upload.size)
                    .put("kind", MediaRules.mediaKind(upload.contentType) == 1 ? "image" : "video");
        } catch (JSONException error) {
            return;
        }
        // Each create carries a fresh UUID; the kind 7 and kind 6 callbacks take its two outcomes.
        api.request("POST", uploadsPath(upload), body, true, UUID.randomUUID().toString(), new UploadStepCallback(this, generation,
                new UploadCallback(this, upload, generation, (byte) 7), new UploadCallback(this, upload, generation, (byte) 6)));
    }

    public void handleUpload(int generation, PendingUpload upload, JSONObject json) throws JSONException {
        if (!isCurrentUpload(generation, upload)) return;
        // uploadId is stored from every response, so later steps and cancelPending(int) use the
        // latest one.
        upload.uploadId = json.getString("id");
        String status = json.getString("status");
        if ("pending".equals(status)) {
            putContent(generation, upload);
        } else if ("uploaded".equals(status) || "processing".equals(status)) {
            // Uploaded or processing: poll again after 1000 ms through UiTask mode 3, with the
            // same generation.
            mainHandler.postDelayed(new UiTask(this, generation, upload, (byte) 3), 1000L);
        } else if ("ready".equals(status)) {
            // Ready: the composer text is sent as a message carrying only this upload id.
            api.sendMessage(upload.conversation.id, UUID.randomUUID().toString(), activity.composeText,
                    Collections.singletonList(upload.uploadId), new UploadStepCallback(this, generation,
                            new UploadCallback(this, upload, generation, (byte) 5), new UploadCallback(this, upload, generation, (byte) 13)));
        } else {
            // Any other status ends the upload with an error.
            failUpload(generation, upload, "첨부 파일이 거절되었습니다.");
        }
    }

    void putContent(int generation, PendingUpload upload) {
        String token = api.session.getAccessToken();
        if (token == null) {
            // With no token, a synthetic 401 unauthenticated response takes the same failure path
            // as a real one.
            new UploadStepCallback(this, generation, null, new UploadCallback(this, upload, generation, (byte) 4)).onFailure(new HttpResponse(401, "unauthenticated"));
            return;
        }
        RequestBuilder builder = new RequestBuilder();
        builder.url(api.baseUrl + uploadsPath(upload) + "/" + upload.uploadId + "/content");
        builder.header("Accept", "application/json");
        builder.header("Cache-Control", "no-store");
        builder.header("Authorization", "Bearer " + token);
        builder.header("X-Somssi-Installation-Id", api.session.getInstallationId());
        UploadCallback done = new UploadCallback(this, upload, generation, (byte) 3);
        // The body streams upload.size bytes from UploadSource; the same kind 3 callback object
        // also goes to UploadStepCallback below.
        builder.method("PUT", new MediaRequestBody(MediaTypes.parse(upload.contentType), upload.size, new UploadSource(this, upload), done));
        // Stored so that dispatch, reset, cancelPending(int) and failUpload can cancel it.
        upload.activeRequest = new RealCall(api.httpClient, new Request(builder), false);
        upload.activeRequest.enqueue(new SmsConversationStore(api,
                new UploadStepCallback(this, generation, done, new UploadCallback(this, upload, generation, (byte) 4)), (byte) 2));
    }

    public void restartUpload(int generation, PendingUpload upload) {
        if (!isCurrentUpload(generation, upload)) return;
        // A cleared uploadId makes the next create start a new server upload, and tells
        // retryAfterError to create rather than check.
        upload.uploadId = null;
        createUpload(generation, upload);
    }

    // At most two retries; a known upload is checked first (UploadCallback kind 10) before it is resumed or restarted.
    public void retryAfterError(int generation, PendingUpload upload, HttpResponse response) {
        if (!isCurrentUpload(generation, upload)) return;
        // attempts is raised before the test: after dispatch sets it to 0, the first and second
        // errors retry and the third fails.
        if (++upload.attempts > 2) {
            failUpload(generation, upload, errorMessage(response.error));
        } else if (upload.uploadId == null) {
            createUpload(generation, upload);
        } else {
            // With an upload id, its server state is fetched first; RequestFailureHandler keeps
            // the original response.
            api.getMediaUpload(upload.conversation.id, upload.uploadId, new UploadStepCallback(this, generation,
                    new UploadCallback(this, upload, generation, (byte) 10), new RequestFailureHandler(this, generation, upload, response)));
        }
    }

    public void failUpload(int generation, PendingUpload upload, String message) {
        if (!isCurrentUpload(generation, upload)) return;
        if (upload.activeRequest != null) upload.activeRequest.cancel();
        activeUpload = null;
        activity.showError(message);
        activity.refreshConversationView();
    }

    // Parsers of the server's objects.

    public static Conversation parseConversation(JSONObject json) throws JSONException {
        Conversation conversation = new Conversation();
        // id and status are required and throw JSONException when missing; other keys fall back to
        // defaults, type to direct and numbers to 0.
        conversation.id = json.getString("id");
        conversation.title = json.optString("title", "");
        conversation.status = json.getString("status");
        conversation.type = json.optString("type", "direct");
        conversation.accessDays = json.optInt("accessDays");
        conversation.participantCount = json.optInt("participantCount");
        conversation.participantLimit = json.optInt("participantLimit");
        conversation.unreadCount = json.optInt("unreadCount");
        conversation.lastSequence = json.optLong("lastSequence");
        conversation.lastMessageAt = json.optString("lastMessageAt", null);
        conversation.preview = json.optString("preview", "");
        conversation.renameRequired = json.optBoolean("needsRename");
        return conversation;
    }

    public static Message parseMessage(JSONObject json) throws JSONException {
        Message message = new Message();
        message.id = json.getString("id");
        // id, sequence and kind are required; attachments may be absent.
        message.sequence = json.getLong("sequence");
        message.kind = json.getString("kind");
        message.body = json.optString("body", "");
        message.createdAt = json.optString("createdAt", null);
        JSONArray attachments = json.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject item = attachments.getJSONObject(i);
            Attachment attachment = new Attachment();
            // The attachment id falls back to mediaId when id is absent; the JSON kind fills type.
            attachment.id = item.has("id") ? item.getString("id") : item.getString("mediaId");
            attachment.type = item.getString("kind");
            attachment.contentType = item.getString("contentType");
            attachment.size = item.getLong("size");
            attachment.url = item.optString("url", null);
            attachment.version = item.optInt("version");
            message.attachments.add(attachment);
        }
        return message;
    }

    public static Participant parseParticipant(JSONObject json) throws JSONException {
        Participant participant = new Participant();
        participant.id = json.getString("id");
        participant.displayName = json.optString("displayName", "");
        participant.phone = json.optString("phone", "");
        participant.state = json.optString("state", null);
        participant.inviteStatus = json.optString("inviteStatus", null);
        participant.expiresAt = json.optString("expiresAt", null);
        // historyAccess defaults to from_join when absent.
        participant.historyAccess = json.optString("historyAccess", "from_join");
        return participant;
    }

    public static JSONObject parseBody(String body) {
        try {
            // Any parse failure, including a NullPointerException, gives an empty object, so
            // callers read defaults instead of handling an error.
            return new JSONObject(body);
        } catch (JSONException | NullPointerException error) {
            return new JSONObject();
        }
    }

    public static String previewText(String kind, String body) {
        // A null, empty or whitespace-only body gives the fixed media label.
        return body != null && !body.trim().isEmpty() ? body : "사진·영상";
    }

    // Maps an error code to the text shown to the user.
    public static String errorMessage(String code) {
        // Null and unknown codes get the same generic text; response_invalid and
        // response_too_large share one message.
        if (code == null) return "요청을 처리하지 못했습니다. 잠시 후 다시 시도해 주세요.";
        switch (code) {
            case "unauthenticated":
                return "로그인이 만료되었습니다.";
            case "network_unavailable":
                return "네트워크 연결을 확인한 뒤 다시 시도해 주세요.";
            case "response_invalid":
            case "response_too_large":
                return "서버 응답을 확인할 수 없습니다.";
            case "conversation_closed":
                return "닫힌 대화입니다. 다시 연 뒤 시도해 주세요.";
            case "participant_limit_reached":
                return "대화방 참여 인원이 가득 찼습니다.";
            case "not_found":
                return "대화방이나 대상을 찾을 수 없습니다.";
            default:
                return "요청을 처리하지 못했습니다. 잠시 후 다시 시도해 주세요.";
        }
    }
}
