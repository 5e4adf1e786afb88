/*
 * Drives the main activity end to end under Robolectric against a local messenger server started
 * on port 8765 for each test, covering browser sign-in, the conversation list, paged sync with the
 * realtime socket, media upload and preview, group invitations, room settings and invitation
 * codes. Setup makes the activity's I/O executor run tasks synchronously on the caller. The
 * helpers find views by a text prefix, press dialog buttons and then drain the main looper.
 * `until` polls a condition while idling the looper. Most tests must call `signIn` and then `open`
 * before any step that needs a token or a selected conversation.
 */
package kr.co.welbevik.callbackspike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MessengerServerStub;
import unnamed.ChatManager;
import unnamed.Conversation;
import unnamed.InvitationCallback;
import unnamed.Attachment;
import unnamed.Message;
import unnamed.ResponseContext;
import unnamed.InvitationRequest;

@RunWith(RobolectricTestRunner.class)
public class MessengerFlowTest {
    MessengerServerStub server;
    ActivityController<MainActivity> ctl;
    MainActivity a;
    ChatManager c;

    @Before
    public void up() throws Exception {
        host.AndroidKeyStoreStub.install();
        server = new MessengerServerStub();
        server.start(8765);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        // Running each task inline means work posted by a click starts its requests before `click`
        // returns, so `until` only has to wait for the HTTP calls themselves.
        a.ioExecutor = Runnable::run;
        c = a.conversationController;
        a.switchTab(0);
    }

    @After
    public void down() throws Exception {
        // The activity is torn down before the server stops, so its socket and calls close against
        // a live server.
        ctl.pause().stop().destroy();
        server.stop();
    }

    // Waits for done, with no request but the realtime socket in flight, twice in a row.
    void until(BooleanSupplier done) throws Exception {
        // `runningCallsCount` includes the long-lived realtime socket call while one is open,
        // which is why one running call is allowed whenever `c.webSocket` is set.
        okhttp3.Dispatcher d = c.api.httpClient.client.dispatcher();
        // 400 rounds of 25 ms sleep bound the wait at about ten seconds plus idling time.
        for (int i = 0, quiet = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition and the idle network must both hold on two consecutive polls, and any
            // miss resets the count; for example true, false, true, true returns on the fourth
            // poll.
            quiet = done.getAsBoolean() && d.runningCallsCount() <= (c.webSocket == null ? 0 : 1) ? quiet + 1 : 0;
            if (quiet == 2) return;
            Thread.sleep(25);
        }
        // The latest toast goes into the failure message, so an error the app reported is visible
        // in the test output.
        fail("timed out; toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search in child order that returns the first `TextView` (buttons included) whose
     * text starts with `text`, or null when none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Fails with the searched text as its message when nothing matches; idling afterwards runs any
     * work the click posted.
     */
    void click(String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first lets dialogs that are shown by posted work appear; the latest dialog is
     * returned even if it has already been dismissed.
     */
    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the browser intent that the sign-in click started and fetches its URL without
     * following redirects, so the server's `Location` header (the app redirect carrying `code` and
     * `state`) can be handed back to the activity as a new intent.
     */
    Uri authorize() throws Exception {
        Intent browse = shadowOf(a).getNextStartedActivity();
        okhttp3.Response r = new okhttp3.OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new okhttp3.Request.Builder().url(browse.getDataString()).build()).execute();
        return Uri.parse(r.header("Location"));
    }

    /**
     * Appends every view of `type` in depth-first order to `out` and returns that same list.
     */
    static ArrayList<View> views(View v, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Returns the i-th `EditText` in tree order of the latest dialog; it throws if the dialog has
     * fewer fields.
     */
    EditText field(int i) {
        return (EditText) views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(i);
    }

    String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Indices are positions in the dialog's item list, so reordering menu entries changes what
     * these tests select.
     */
    void item(int i) {
        shadowOf(dialog()).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The system picker: a content URI that the test's provider describes and streams.
    public static class Media extends ContentProvider {
        static String type;
        static byte[] data;
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return type; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(new String[] {"_size"});
            m.addRow(new Object[] {data.length});
            return m;
        }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * `row` serves both as the chooser item clicked and as the URI path, so each media kind gets
     * its own URI; the tests use 0 for the photo and 1 for the video.
     */
    void attach(int row, String type, byte[] data) throws Exception {
        Media.type = type;
        Media.data = data;
        Robolectric.setupContentProvider(Media.class, "t3.media");
        Uri uri = Uri.parse("content://t3.media/" + row);
        // Opening the URI through the resolver yields a fresh stream over the same bytes each
        // time.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        click("+");
        item(row);
        // Delivers the picker result to the activity that was started for a result, as if the user
        // had chosen `uri`.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        until(() -> a.pendingMedia != null);
    }

    /**
     * Image type 1 is `TYPE_INT_RGB`, so this encodes a real 64×48 PNG that a decoder can read.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, 1), "png", out);
        return out.toByteArray();
    }

    void signIn() throws Exception {
        click("누리링크 로그인");
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, authorize()));
        // The `signedIn` flag is false once the session is active (the tests below expect it true
        // when signed out), and a positive `maximumAccessDays` shows the limits have loaded.
        until(() -> !a.signedIn && c.maximumAccessDays > 0);
    }

    Conversation open(String title) throws Exception {
        click(title);
        // the socket is open and the sync that follows it is acknowledged
        until(() -> server.sockets(a.selectedConversation.id) == 1 && server.lastClientEvent != null);
        // The socket's first client event has to acknowledge exactly the manager's `lastSequence`,
        // which ties the realtime connection to the completed sync.
        assertEquals("{\"type\":\"sync.ack\",\"sequence\":" + c.lastSequence + "}", server.lastClientEvent);
        return a.selectedConversation;
    }

    // Jobs 1 and 4: browser sign-in with state and PKCE, token stored encrypted, then list and access-window settings.
    @Test
    public void signInLoadsList() throws Exception {
        server.createConversation("김고객", "direct");
        click("누리링크 로그인");
        Uri redirect = authorize();
        // The redirect keeps the real code but swaps in a different `state`, so the test expects
        // no token to be stored and the signed-out view to stay.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, redirect.buildUpon().clearQuery()
                .appendQueryParameter("code", redirect.getQueryParameter("code")).appendQueryParameter("state", "forged").build()));
        assertNull(c.api.session.getAccessToken());
        assertTrue(a.signedIn);
        click("누리링크 로그인");
        // A fresh `authorize` call gets a new redirect carrying the matching state.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, authorize()));
        // The limits are expected to arrive from the server as 90 maximum days and 30 default
        // days.
        until(() -> !a.signedIn && c.maximumAccessDays == 90);
        assertNotNull(c.api.session.getAccessToken());
        // A token must be present in the prefs under `access_token`.
        assertFalse(c.api.session.prefs.getString("access_token", "").isEmpty());
        assertEquals(1, a.activeConversations.size());
        assertNotNull(find(a.getWindow().getDecorView(), "김고객"));
        assertEquals(30, c.defaultAccessDays);
    }

    // Sign-out from settings clears the session and shows the signed-out buttons.
    @Test
    public void signOut() throws Exception {
        server.createConversation("김고객", "direct");
        signIn();
        a.switchTab(2);
        click("누리링크 로그아웃");
        // Confirms the sign-out dialog.
        positive();
        assertNull(c.api.session.getAccessToken());
        assertTrue(a.activeConversations.isEmpty());
        assertNotNull(find(a.getWindow().getDecorView(), "누리링크 연결"));
    }

    // A 401 drops the token and shows the signed-out list with the expiry text.
    @Test
    public void sessionExpiry() throws Exception {
        signIn();
        server.stop();
        // The new server instance replaces the one that issued the token, so the refresh below is
        // expected to be rejected with a 401.
        server = new MessengerServerStub();
        server.start(8765);
        // Cleared so that the toast checked below can only come from the refresh.
        ShadowToast.reset();
        click("새로고침");
        until(() -> a.signedIn);
        assertNull(c.api.session.prefs.getString("access_token", null));
        assertEquals("로그인이 만료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(a.getWindow().getDecorView(), "누리링크 로그인"));
    }

    // Jobs 5-7: open with paged sync and realtime, a customer's message arrives over the socket, text is sent.
    @Test
    public void openSyncRealtimeSend() throws Exception {
        String cid = server.createConversation("김고객", "direct");
        // Sequences run 1 to 60; the room must end up holding all 60, with sequence 60 last, so
        // the sync has to fetch every page.
        for (int i = 1; i <= 60; i++) server.postMessage(cid, "customer", "m" + i, new JSONArray());
        signIn();
        Conversation room = open("김고객");
        assertEquals(60, room.messages.size());
        assertEquals(60L, ((Message) room.messages.get(59)).sequence);
        assertEquals(0, room.unreadCount);
        // Posted after the room is open, so it can only reach the client through the socket, which
        // brings the count to 61.
        server.postMessage(cid, "customer", "새 소식", new JSONArray());
        until(() -> a.selectedConversation.messages.size() == 61);
        assertNotNull(find(a.getWindow().getDecorView(), "새 소식"));
        a.composerInput.setText("안녕하세요");
        click("보내기");
        // A cleared composer marks the send as finished; the sent message is the 62nd, with kind
        // `seller`.
        until(() -> a.composerInput.getText().length() == 0);
        assertEquals(62, a.selectedConversation.messages.size());
        assertEquals("seller", ((Message) a.selectedConversation.messages.get(61)).kind);
    }

    // Jobs 8-10: a photo and a video go through upload and status into a message, then open in the viewer and player.
    @Test
    public void mediaSendViewPlay() throws Exception {
        server.createConversation("김고객", "direct");
        signIn();
        open("김고객");
        attach(0, "image/png", png());
        a.composerInput.setText("현장 사진");
        click("보내기");
        // The send is done once the message exists and the pending attachment has been cleared.
        until(() -> a.selectedConversation.messages.size() == 1 && a.pendingMedia == null);
        Message m = (Message) a.selectedConversation.messages.get(0);
        assertEquals("현장 사진", m.body);
        assertEquals("image", ((Attachment) m.attachments.get(0)).type);
        ShadowToast.reset();
        // the server answers only after 취소 (the stand-in dispatches under its own lock)
        synchronized (server) {
            click("사진 보기");
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // An always-true condition just waits for two quiet polls, so the response released by the
        // lock has been handled.
        until(() -> true);
        // After a cancel, the late response must produce neither a toast nor a bitmap.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(a.previewBitmap);
        click("사진 보기");
        until(() -> a.previewBitmap != null);
        assertEquals("사진", title());
        // Row 1 picks the second chooser entry; the video is 3000 zero bytes.
        attach(1, "video/mp4", new byte[3000]);
        click("보내기");
        until(() -> a.selectedConversation.messages.size() == 2);
        click("영상 보기");
        until(() -> a.videoView != null);
        assertEquals("영상", title());
    }

    // Upload creation is retried on 5xx while attempts < 2; a third failure ends the upload with the error.
    @Test
    public void uploadRetries() throws Exception {
        server.createConversation("김고객", "direct");
        signIn();
        open("김고객");
        // One failed create is retried and then succeeds, so this upload still becomes a message.
        server.failUploadCreates = 1;
        attach(0, "image/png", png());
        click("보내기");
        until(() -> a.selectedConversation.messages.size() == 1);
        // Three failures exhaust the retries, which leaves the counter at 0 and no new message.
        server.failUploadCreates = 3;
        attach(0, "image/png", png());
        click("보내기");
        until(() -> c.activeUpload == null);
        assertEquals(0, server.failUploadCreates);
        assertEquals(1, a.selectedConversation.messages.size());
        assertEquals(ChatManager.errorMessage("unavailable"), ShadowToast.getTextOfLatestToast());
        // No new `attach` comes before this send, so the test expects the failed attachment to
        // still be pending and to succeed after one retry.
        server.failUploadCreates = 1;
        click("보내기");
        until(() -> a.selectedConversation.messages.size() == 2);
    }

    // Jobs 11-13 and 19: a group room is made, a customer invited by code and SMS app, a seller message forwarded
    // to the SMS preview, then the participant is removed.
    @Test
    public void groupRoomInviteForwardRemove() throws Exception {
        signIn();
        click("현장 단체 대화방 만들기");
        field(0).setText("강남 현장");
        positive();
        until(() -> "대화상대 초대".equals(title()));
        assertEquals("강남 현장", a.selectedConversation.title);
        field(0).setText("010-1234-5678");
        field(1).setText("이고객");
        ((CheckBox) views(dialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0)).setChecked(true);
        positive();
        until(() -> "이고객 초대 대화번호".equals(title()));
        // The code dialog's message must start with the six-digit code.
        String code = shadowOf(dialog()).getMessage().toString().substring(0, 6);
        assertTrue(code.matches("\\d{6}"));
        positive();
        // Confirming the code dialog starts the SMS app addressed to the entered number, with the
        // code in `sms_body`.
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:010-1234-5678", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(code));
        a.composerInput.setText("견적 안내드립니다");
        click("보내기");
        until(() -> find(a.getWindow().getDecorView(), "문자로 전달") != null);
        click("문자로 전달");
        until(() -> "문자 받을 참여자".equals(title()));
        // Accepts the default recipient selection.
        positive();
        until(() -> "문자 발송 확인".equals(title()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("견적 안내드립니다"));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("이고객"));
        click("설정");
        // Opens the participant list from the settings menu; its title starts with the participant
        // prefix.
        item(1);
        until(() -> title().startsWith("참여자 "));
        // Picks the second participant, the invited one, whose removal dialog shows the disclosure
        // line.
        item(1);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("대화 공개: 전체 기록"));
        positive();
        until(() -> "참여자를 내보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // Removal leaves only the creator, so the count drops to 1.
        until(() -> a.selectedConversation.participantCount == 1);
    }

    // Jobs 14-17: rename, close (attachments blocked) and reopen, access window change, extension by 7 days.
    @Test
    public void roomSettings() throws Exception {
        server.createConversation("김고객", "direct");
        signIn();
        open("김고객");
        click("설정");
        item(0);
        field(0).setText("김고객 욕실");
        positive();
        until(() -> "김고객 욕실".equals(a.selectedConversation.title));
        click("설정");
        // Menu position 3 toggles between closing and reopening, so the same index is used for
        // both steps below.
        item(3);
        positive();
        until(() -> "closed".equals(a.selectedConversation.status));
        // On a closed room, "+" must show the toast instead of opening the picker.
        click("+");
        assertEquals("닫힌 대화는 다시 연 뒤 첨부할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        click("설정");
        item(3);
        positive();
        until(() -> "open".equals(a.selectedConversation.status));
        click("설정");
        item(1);
        // The third choice in the access-period list sets the room to 7 days.
        item(2);
        positive();
        until(() -> a.selectedConversation.accessDays == 7);
        // Extending adds 7 days, which turns 7 into 14.
        click("연장");
        positive();
        until(() -> a.selectedConversation.accessDays == 14);
    }

    // The default access days are saved and the settings tab is redrawn; before the limits load, "저장" does nothing.
    @Test
    public void defaultAccessDays() throws Exception {
        a.switchTab(2);
        // Before sign-in the limits are not loaded, so confirming this dialog is expected to
        // change nothing.
        click("고객 기본 접속기간");
        positive();
        a.switchTab(0);
        signIn();
        a.switchTab(2);
        // After sign-in the label shows the default of 30 days; choice 2 sets it to 7, and the
        // label must be redrawn.
        click("고객 기본 접속기간 · 30일");
        item(2);
        positive();
        until(() -> c.defaultAccessDays == 7);
        assertNotNull(find(a.getWindow().getDecorView(), "고객 기본 접속기간 · 7일"));
    }

    // A conversation code for the callback SMS, checked against the requested lifetime.
    @Test
    public void callbackInvitation() throws Exception {
        signIn();
        ResponseContext[] got = new ResponseContext[1];
        // 21600 seconds is six hours; the dialog is created but not shown, and `showError` fails
        // the test so that any error surfaces.
        c.requestInvitation(new InvitationRequest(a, new AlertDialog.Builder(a).create(), null, 21600, new InvitationCallback() {
            public void accept(ResponseContext invitation) { got[0] = invitation; }
            public void showError(String message) { fail(message); }
        }));
        until(() -> got[0] != null);
        assertEquals(21600, got[0].expiresIn);
        assertTrue(got[0].conversationCode.matches("\\d{6}"));
        // The join link must point at the local server.
        assertTrue(got[0].joinUrl.startsWith("http://127.0.0.1:8765/join"));
    }

    // Realtime rules: a participant count event updates the room; a malformed event closes the socket with 1008.
    @Test
    public void realtimeEvents() throws Exception {
        String cid = server.createConversation("김고객", "direct");
        signIn();
        open("김고객");
        // A count of 3 is applied to the open room.
        server.sendEvent(cid, "{\"type\":\"conversation.participants_changed\",\"participantCount\":3}");
        until(() -> a.selectedConversation.participantCount == 3);
        // A count of 101 is expected to be treated as malformed, closing the socket with 1008 and
        // clearing `c.webSocket`.
        server.sendEvent(cid, "{\"type\":\"conversation.participants_changed\",\"participantCount\":101}");
        until(() -> server.lastCloseCode == 1008 && c.webSocket == null);
        // Cleared so that the `sync.ack` from the reconnect can be told apart from the earlier
        // one.
        server.lastClientEvent = null;
        click("동기화");
        until(() -> server.sockets(cid) == 1 && server.lastClientEvent != null);
        // Reset so that the next 1008 close really comes from the non-JSON event.
        server.lastCloseCode = 0;
        server.sendEvent(cid, "not json");
        until(() -> server.lastCloseCode == 1008 && c.webSocket == null);
    }
}
