/*
 * Tests SMS sending from `MainActivity` through Robolectric's `SmsManager` shadow for subscription
 * 1: the preview dialog, the radio call, the records in the callback history and the conversation
 * store, the mapping of sent and delivery results, the refusal paths, the permission round trip,
 * the thread screen, the check of a forwarded message's recipient, and new-draft number entry.
 * Setup grants SEND_SMS, turns on the telephony messaging feature and sets the default
 * subscription to 1. Individual tests flip these settings to reach the refusal branches.
 * `StartApp.startServer` returns a handle that is closed after each test.
 */
package kr.co.welbevik.callbackspike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.CallbackHistoryEntry;
import unnamed.CallbackMessageStore;
import unnamed.ConversationTarget;
import unnamed.Message;
import unnamed.Participant;
import unnamed.SmsConversationStore;
import unnamed.SmsDraft;
import unnamed.SmsMessage;
import unnamed.SmsState;

@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
    MainActivity a;
    /**
     * The shadow records the parameters of the last single and multipart sends, including their
     * PendingIntents.
     */
    ShadowSmsManager radio;
    AutoCloseable server;

    @Before
    public void setUp() throws Exception {
        host.AndroidKeyStoreStub.install();
        server = StartApp.startServer();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.telephony.messaging", true);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        radio = Shadow.extract(SmsManager.getSmsManagerForSubscriptionId(1));
        idle();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog preview(SmsDraft d) {
        a.showSmsPreview(d);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each draft gets a random UUID id, so its history entry and stored message can be looked up
     * by that id.
     */
    static SmsDraft draft(String phone, String text) {
        return new SmsDraft(UUID.randomUUID().toString(), new ConversationTarget("김고객", phone), text, false);
    }

    SmsMessage stored(String id) {
        // Scans the store's primary history list for the id; returns null when no message was
        // written.
        for (SmsMessage m : (List<SmsMessage>) new SmsConversationStore(a).loadHistory().primary) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    CallbackHistoryEntry entry(String id) {
        // Looks up the draft in the callback history; returns null when no entry exists.
        for (CallbackHistoryEntry e : new CallbackMessageStore(a, (byte) 1).loadHistory()) if (e.id.equals(id)) return e;
        return null;
    }

    void result(PendingIntent pi, int code) {
        // Re-sends the PendingIntent's saved intent as an ordered broadcast with `code` as its
        // initial result, the way the radio reports a part's outcome, and then idles so that the
        // receiver runs.
        a.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, code, null, null);
        idle();
    }

    static View find(View v, String text) {
        // Matches on contained text rather than a prefix; a null `text` matches the first
        // `EditText` instead.
        if (v instanceof TextView && (text == null ? v instanceof EditText : ((TextView) v).getText().toString().contains(text))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void sendsPreviewedSmsAndMirrorsResults() {
        SmsDraft d = draft("01012345678", "예약 안내입니다");
        AlertDialog dlg = preview(d);
        // The preview shows the number with dashes, and its window must carry FLAG_SECURE.
        assertNotNull(find(dlg.getWindow().getDecorView(), "010-1234-5678"));
        assertTrue((dlg.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextSmsParams p = radio.getLastSentTextMessageParams();
        assertEquals("01012345678", p.getDestinationAddress());
        assertEquals("예약 안내입니다", p.getText());
        assertFalse(dlg.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("발송 요청"));
        CallbackHistoryEntry e = entry(d.id);
        // A one-part SMS forward is expected to be recorded as ACCEPTED with one part.
        assertEquals("messenger_forward/SMS/ACCEPTED/1", e.action + "/" + e.kind + "/" + e.status + "/" + e.parts);
        SmsMessage m = stored(d.id);
        assertEquals("outgoing/queued/messenger_forward/01012345678", m.direction + "/" + m.status + "/" + m.source + "/" + m.participantPhone);
        // A successful sent result moves the stored message from queued to sent.
        result(p.getSentIntent(), Activity.RESULT_OK);
        assertEquals("sent", stored(d.id).status);
        // A cancelled delivery report gives `delivery_unconfirmed` rather than a failure.
        result(p.getDeliveryIntent(), Activity.RESULT_CANCELED);
        assertEquals("delivery_unconfirmed", stored(d.id).status);
    }

    @Test
    public void longTextGoesAsLmsWithOneIntentPerPart() {
        // 100 characters do not fit in one part, so the test expects a two-part multipart send
        // marked LMS.
        SmsDraft d = draft("01012345678", "가".repeat(100));
        preview(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextMultipartParams p = radio.getLastSentMultipartTextMessageParams();
        assertEquals(2, p.getParts().size());
        assertEquals("LMS", entry(d.id).kind);
        assertEquals("LMS", stored(d.id).smsType);
        HashSet<PendingIntent> all = new HashSet<>(p.getSentIntents());
        all.addAll(p.getDeliveryIntents());
        // The sent and delivery intents of both parts must be four distinct PendingIntents;
        // otherwise one part's report could not be told from another's.
        assertEquals(4, all.size());
        for (int i = 0; i < 2; i++) {
            Intent in = shadowOf(p.getSentIntents().get(i)).getSavedIntent();
            // Each sent intent names its part index and the total part count.
            assertEquals(i, in.getIntExtra("part_index", -1));
            assertEquals(2, in.getIntExtra("part_count", 0));
            result(p.getSentIntents().get(i), Activity.RESULT_OK);
        }
        // Both parts report OK, so the entry counts 2 sent and the stored message is sent.
        assertEquals(2, entry(d.id).sent);
        assertEquals("sent", stored(d.id).status);
    }

    /**
     * A refusal must leave the dialog open with its send button enabled, so the user keeps the
     * draft, and the toast must contain `toast`.
     */
    void refused(AlertDialog dlg, SmsDraft d, String toast) {
        View send = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        send.performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(toast));
        assertTrue(dlg.isShowing() && send.isEnabled());
    }

    @Test
    public void refusalsKeepTheDraft() {
        // The number is blocked in dashed form, and the undashed draft number must still be
        // refused.
        new CallbackMessageStore(a, (byte) 3).blockPhone("010-1111-2222", "");
        SmsDraft blocked = draft("01011112222", "안내");
        refused(preview(blocked), blocked, "금지 번호");
        assertFalse(blocked.sending);
        SmsDraft d = draft("01012345678", "안내");
        AlertDialog dlg = preview(d);
        // With the messaging feature off, sending is refused as unavailable.
        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.telephony.messaging", false);
        refused(dlg, d, "사용할 수 없습니다");
        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.telephony.messaging", true);
        // Subscription -1 means there is no usable SIM.
        ShadowSmsManager.setDefaultSmsSubscriptionId(-1);
        refused(dlg, d, "SIM");
        assertFalse(d.sending);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // A draft already marked as sending is refused, so the same draft cannot be sent twice.
        d.sending = true;
        refused(dlg, d, "이미 발송");
        SmsDraft empty = draft("01012345678", " ");
        refused(preview(empty), empty, "발송하지 못했습니다");
        // None of the refused drafts may reach the radio, the history or the store.
        assertNull(entry(empty.id));
        assertNull(radio.getLastSentTextMessageParams());
        assertNull(stored(d.id));
        assertNull(entry(blocked.id));
    }

    @Test
    public void missingPermissionParksDraftUntilGranted() {
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        SmsDraft d = draft("01012345678", "안내");
        AlertDialog dlg = preview(d);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Without the permission, the dialog closes and the draft is parked on the activity while
        // permission is requested with code 1003.
        assertFalse(dlg.isShowing());
        assertSame(d, a.pendingSmsDraft);
        assertEquals(1003, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Result 0 is PERMISSION_GRANTED; the test expects the parked draft to reopen in a new
        // preview dialog and to be cleared from the activity.
        a.onRequestPermissionsResult(1003, new String[]{Manifest.permission.SEND_SMS}, new int[]{0});
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dlg && again.isShowing());
        assertNull(a.pendingSmsDraft);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The send happens within the click, with no idling needed.
        assertEquals("안내", radio.getLastSentTextMessageParams().getText());
    }

    @Test
    public void threadScreenComposesAndSends() {
        SmsConversationStore store = new SmsConversationStore(a);
        // Seeds one unread incoming message from a minute ago.
        store.addIncomingMessage("01012345678", "문의드려요", System.currentTimeMillis() - 60000);
        a.switchTab(1);
        idle();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "010-1234-5678 · 안 읽음 1"));
        // A newer SMS from another number must open a thread card above the older one, which is
        // checked by its smaller Y position.
        a.sendBroadcast(SmsReceiveTest.sms(SmsReceiveTest.pdu("01099998888", "새 문자", 5)));
        idle();
        View card = find(root, "010-9999-8888");
        assertTrue(find(root, "010-1234-5678").getY() > card.getY());
        find(root, "010-1234-5678").performClick();
        idle();
        assertEquals("01012345678", a.selectedThread.phone());
        // Index 1 is the older thread, since the newest comes first; opening it marks it read.
        assertEquals(0, store.listThreads().get(1).unreadCount());
        find(root, "뒤로").performClick();
        idle();
        assertNull(find(root, "010-1234-5678 · 안 읽음"));
        find(root, "010-1234-5678").performClick();
        idle();
        a.composerInput.setText("답장입니다");
        // Composer edits are mirrored into `composeText`.
        assertEquals("답장입니다", a.composeText);
        find(root, "미리보기").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Sending from the preview clears the composer text and appends the message as queued to
        // the open thread.
        assertEquals("", a.composeText);
        List<SmsMessage> ms = a.selectedThread.messages();
        assertEquals("답장입니다/queued", ms.get(ms.size() - 1).body + "/" + ms.get(ms.size() - 1).status);
        assertNotNull(find(a.getWindow().getDecorView(), "답장입니다"));
    }

    /**
     * Feeds a recipient JSON to the nested `SmsState` as a success, the way the recipient lookup
     * answers; participant "m1" is the id the response's `membershipId` must match, and the
     * loading dialog must be dismissed in every case.
     */
    AlertDialog resolve(Message msg, String recipient) throws Exception {
        Participant who = new Participant();
        who.id = "m1";
        AlertDialog loading = new AlertDialog.Builder(a).setMessage("수신번호 확인 중").create();
        loading.show();
        new SmsState(a.conversationController, who, new SmsState(a, loading, msg, (byte) 6, false), (byte) 9, false)
                .onSuccess(new JSONObject("{\"recipient\":{" + recipient + "}}"));
        idle();
        assertFalse(loading.isShowing());
        return loading;
    }

    @Test
    public void forwardedMessageOpensPreviewOnlyForCheckedRecipient() throws Exception {
        Message msg = new Message();
        msg.kind = "seller";
        msg.body = "내일 10시 방문합니다";
        // An attachment makes the preview show the attachment notice, while only the text is sent.
        msg.attachments.add(new Object());
        String rest = ",\"displayName\":\"김고객\",\"phoneMasked\":\"010-****-5678\"";
        AlertDialog loading = resolve(msg, "\"membershipId\":\"m1\",\"phone\":\"01012345678\"" + rest);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dlg.getWindow().getDecorView();
        assertTrue(dlg != loading && find(root, "김고객") != null && find(root, "첨부 파일은") != null);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("01012345678/내일 10시 방문합니다", radio.getLastSentTextMessageParams().getDestinationAddress() + "/" + radio.getLastSentTextMessageParams().getText());
        // Three bad answers (another membership id, a +82 phone and a missing `phoneMasked`) must
        // each open no preview and show the safety toast.
        for (String bad : new String[]{"\"membershipId\":\"m2\",\"phone\":\"01012345678\"" + rest,
                "\"membershipId\":\"m1\",\"phone\":\"+821012345678\"" + rest,
                "\"membershipId\":\"m1\",\"phone\":\"01012345678\",\"displayName\":\"김고객\""}) {
            loading = resolve(msg, bad);
            assertSame(loading, ShadowDialog.getLatestDialog());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("안전하게 확인하지"));
        }
    }

    void enterNumber(String number) {
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dlg.getWindow().getDecorView(), null)).setText(number);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newDraftAsksForValidNumber() {
        a.switchTab(1);
        find(a.getWindow().getDecorView(), "새 문자 작성").performClick();
        // A four-digit entry is rejected without opening a thread; `startSmsDraft` then reopens
        // the number dialog directly.
        enterNumber("1234");
        assertNull(a.selectedThread);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("휴대전화번호"));
        a.startSmsDraft();
        enterNumber("010-2222-3333");
        // A dashed number is stored as digits, and the new thread opens showing it in dashed form.
        assertEquals("01022223333", a.selectedThread.phone());
        assertNotNull(find(a.getWindow().getDecorView(), "010-2222-3333"));
    }
}
