/*
 * Robolectric end-to-end tests of the callback flow. Phone-state broadcasts and call screening
 * create pending call records and notifications. MainActivity opens the SMS draft dialog, and
 * confirming sends SMS, LMS or MMS through the shadow SmsManager, while sent and delivery results
 * update the history and conversation stores. Other tests cover send claims, blocked numbers,
 * consent, the rule, history and blocked-number sheets, rule images, and the messenger guide,
 * which needs a local MessengerServerStub. setUp resets shared static state, grants permissions
 * and enables the missed and incoming rules without repetition or images; the helpers drive
 * broadcasts, dialogs and the main looper synchronously.
 */
package kr.co.welbevik.callbackspike;

import static android.Manifest.permission.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class CallbackFlowTest {
    /**
     * Default caller number; tests also give it in dashed and +82 forms to check that numbers are
     * matched after normalization.
     */
    static final String N = "01012345678";
    Application app;

    @Before
    public void setUp() throws Exception {
        host.AndroidKeyStoreStub.install();
        // FileProvider caches its roots statically, but each test has its own files dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Without READ_CALL_LOG the receiver gets no number, which screenedMissedCallNotifies and
        // numberUnavailableAsksForSetup use by revoking it.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, SEND_SMS, RECEIVE_SMS, POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Subscription 1 is made the default, so sends land on the manager that sms() inspects.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // The shadow keeps the last sent message across tests, so it is cleared for the assertNull
        // checks.
        sms().clearLastSentTextMessageParams();
        // Consent is granted so sends are not stopped; tests that need it off revoke it
        // themselves.
        ConsentStore.setGranted(app, true);
        // Marks the automatic access prompt as already shown, so MainActivity opens without it.
        app.getSharedPreferences("callback_access_onboarding_v1", 0).edit().putInt("last_automatic_prompt_version", 9).commit();
        // no block window, so the tests do not depend on the hour
        rule("missed", 0, "");
        rule("incoming", 0, "");
    }

    void rule(String action, int repeatDays, String image) {
        // Loads the stored settings only to keep their title and body. It then saves the rule
        // enabled, with the given repeat interval and first image, zeros and false in the other
        // fields, and two empty image slots.
        CallbackMessageStore rules = new CallbackMessageStore(app, (byte) 2);
        CallbackDraft d = rules.loadSettings(action);
        rules.saveSettings(new CallbackDraft(action, true, repeatDays, 0, false, 0, 0, d.title, d.body, java.util.Arrays.asList(image, "", "")));
    }

    void phone(String number, String... states) {
        // Each state is a separate broadcast handed straight to PhoneStateReceiver, in order; a
        // null number leaves out EXTRA_INCOMING_NUMBER.
        for (String s : states) {
            Intent i = new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, s);
            if (number != null) i.putExtra(EXTRA_INCOMING_NUMBER, number);
            new PhoneStateReceiver().onReceive(app, i);
        }
    }

    Notification note(int id) {
        // Null when no notification with this id is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String action(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getAction();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity open(String action) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_PREFIX + action));
        // Set on the built instance before setup, so work the activity submits during creation
        // runs inline on the test thread.
        c.get().ioExecutor = Runnable::run;
        MainActivity a = c.setup().get();
        idle();
        return a;
    }

    static AlertDialog dialog() {
        // The most recent dialog, which may already be dismissed; callers check isShowing where it
        // matters.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        // Collects depth-first, parent before children, so list indexes follow the layout order
        // the tests rely on.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
    }

    void result(PendingIntent pi, int code) {
        // Replays the pending intent's saved intent as an ordered broadcast carrying code as its
        // result, as the platform reports a sent or delivery outcome, then drains the looper.
        app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, code, null, null);
        idle();
    }

    // a stored messenger session with this token, valid for an hour
    void session(String token) throws Exception {
        // The token is stored through encryptSessionValue, in the form the store reads back.
        new CallbackMessageStore(app, (byte) 4).prefs.edit().putString("access_token", CallbackMessageStore.encryptSessionValue(token))
                .putLong("access_expires_at", System.currentTimeMillis() + 3_600_000).commit();
    }

    CallbackHistoryEntry history() {
        ArrayList<CallbackHistoryEntry> h = new CallbackMessageStore(app, (byte) 1).loadHistory();
        // The first entry is treated as the one just recorded; null when there is none.
        return h.isEmpty() ? null : h.get(0);
    }

    @Test
    public void screenedMissedCallNotifies() {
        // With READ_CALL_LOG denied, the phone-state broadcasts carry no number, so the number has
        // to come from screening.
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        SomssiCallScreeningService service = Robolectric.setupService(SomssiCallScreeningService.class);
        service.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.parse("tel:010-1234-5678")).build());
        // Screening must not block the call.
        assertFalse(shadowOf(service).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
        phone(null, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        Notification n = note(4101);
        assertEquals("받지 못한 전화가 있습니다", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.ACTION_PREFIX + "OPEN_SMS_DRAFT", action(n.contentIntent));
        assertEquals(MainActivity.ACTION_PREFIX + "OPEN_SMS_DRAFT", action(n.actions[0].actionIntent));
        PendingCallStore calls = new PendingCallStore(app);
        // The dashed tel: handle 010-1234-5678 is stored as the plain N.
        assertEquals(N, calls.getCompletedNumber(calls.getLatestResolvedId()));
    }

    @Test
    public void resolvedCallsFollowTheirRule() {
        // RINGING, OFFHOOK, IDLE is an answered incoming call, which the incoming rule enabled in
        // setUp turns into a notification.
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        assertEquals("수신 통화가 끝났습니다", note(4101).extras.getString(Notification.EXTRA_TITLE));
        PendingCallStore calls = new PendingCallStore(app);
        String incoming = calls.getLatestResolvedId();
        assertEquals(2, calls.getOutcome(incoming));
        // Cleared so the next note(4101) shows whether the outgoing call posted anything.
        app.getSystemService(NotificationManager.class).cancelAll();
        // outgoing is off by default: its record goes and nothing is shown
        phone("01099998888", EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        assertNull(note(4101));
        // The latest resolved record is still the incoming one, so the outgoing call left no
        // record.
        assertEquals(incoming, calls.getLatestResolvedId());
    }

    @Test
    public void numberUnavailableAsksForSetup() {
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        // RINGING with no number and no call-log access posts setup notification 4102 instead of a
        // draft.
        phone(null, EXTRA_STATE_RINGING);
        Notification n = note(4102);
        assertEquals("콜백 사용 준비가 필요합니다", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.ACTION_PREFIX + "OPEN_CALLBACK_ACCESS", action(n.contentIntent));
    }

    @Test
    public void confirmSendsSmsAndResultsUpdate() {
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        MainActivity a = open("OPEN_SMS_DRAFT");
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        // Confirming sends one SMS whose text is the default title and body joined by a newline.
        click(d, AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        assertEquals(N, p.getDestinationAddress());
        assertEquals("부재중 전화 안내\n안녕하세요. 전화를 받지 못했습니다. 확인 후 연락드리겠습니다.", p.getText());
        assertEquals("확인한 문자의 발송을 통신사에 요청했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // The send consumes the record, and notification 4101 now points at the history.
        assertNull(new PendingCallStore(app).getLatestResolvedId());
        assertEquals(MainActivity.ACTION_PREFIX + "OPEN_CALLBACK_HISTORY", action(note(4101).contentIntent));
        assertEquals("ACCEPTED", history().status);
        assertEquals("SMS", history().kind);
        // History status goes from ACCEPTED to SENT on a successful sent intent, then to
        // DELIVERY_UNCONFIRMED when delivery reports RESULT_CANCELED; the conversation store
        // mirrors this as delivery_unconfirmed.
        result(p.getSentIntent(), Activity.RESULT_OK);
        assertEquals("SENT", history().status);
        // The result notification masks the number down to its last four digits.
        assertEquals("•••• 5678 발송을 완료했습니다", note(4103).extras.getString(Notification.EXTRA_TITLE));
        result(p.getDeliveryIntent(), Activity.RESULT_CANCELED);
        assertEquals("DELIVERY_UNCONFIRMED", history().status);
        assertEquals("delivery_unconfirmed", new SmsConversationStore(app).listThreads().get(0).messages().get(0).status);
        // the same number within the repeat interval is not offered again
        rule("missed", 1, "");
        // With a one-day repeat interval, a second missed call from N right after the send posts
        // no notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        assertNull(note(4101));
    }

    @Test
    public void dontSendDropsTheCall() {
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        open("OPEN_SMS_DRAFT");
        // Declining consumes the record just as a send does, but nothing goes to the SmsManager.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("이번 문자를 발송하지 않았습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(new PendingCallStore(app).getLatestResolvedId());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void sendClaimAndStaleness() {
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        MainActivity a = open("OPEN_SMS_DRAFT");
        PendingCallStore calls = new PendingCallStore(app);
        // recordKey builds the per-record preference key that holds the time a send was claimed.
        String id = calls.getLatestResolvedId(), key = PendingCallStore.recordKey(id, ".send_claimed_at");
        long now = System.currentTimeMillis();
        // A claim one second old counts as in progress, so confirming is refused and the claim
        // time is left untouched.
        calls.prefs.edit().putLong(key, now - 1000).commit();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("이미 발송 처리 중인 문자입니다.", ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(now - 1000, calls.prefs.getLong(key, 0));
        // a claim past the timeout is taken over; a second dialog for the same call then finds it gone
        calls.prefs.edit().putLong(key, now - PendingCallStore.RECORD_STALE_MILLIS - 1000).commit();
        // openPendingDraft opens the draft for currentDraftId, so the id is set by hand to reopen
        // this record.
        a.currentDraftId = id;
        a.openPendingDraft();
        idle();
        AlertDialog first = dialog();
        // A second dialog for the same record opens before the first one is confirmed.
        a.openPendingDraft();
        idle();
        click(first, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(sms().getLastSentTextMessageParams());
        sms().clearLastSentTextMessageParams();
        // The first send consumed the record, so confirming the second dialog reports the call as
        // expired and sends nothing.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("통화 정보가 만료되어 발송하지 않았습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void blockedNumberAndConsentStopSending() {
        // The number is blocked in +82 form, and the draft for N still matches it.
        new CallbackMessageStore(app, (byte) 3).blockPhone("+82 10-1234-5678", "");
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        MainActivity a = open("OPEN_SMS_DRAFT");
        PendingCallStore calls = new PendingCallStore(app);
        String key = PendingCallStore.recordKey(calls.getLatestResolvedId(), ".send_claimed_at");
        AlertDialog d = dialog();
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("문자전송 금지 번호라서 발송하지 않았습니다.", ShadowToast.getTextOfLatestToast());
        // A blocked send leaves no claim behind, so the same dialog can be confirmed again.
        assertFalse(calls.prefs.contains(key));
        // Clears the block list directly and revokes consent, so the next confirm stops on consent
        // instead.
        app.getSharedPreferences("callback_blocked_phone_v1", 0).edit().clear().commit();
        ConsentStore.setGranted(app, false);
        // The same dialog is reused: without consent the send stops and the access prompt opens.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("콜백 문자 기능 안내를 확인하고 동의해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isPromptShowing());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageRuleSendsMms() throws Exception {
        // Writes an 8x8 PNG under callback_images in the files dir and refers to it through the
        // app's FileProvider content URI, which the cache reset in setUp keeps tied to this test's
        // directory.
        java.io.File dir = new java.io.File(app.getFilesDir(), "callback_images");
        dir.mkdirs();
        java.io.File png = new java.io.File(dir, "callback_" + java.util.UUID.randomUUID() + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        rule("missed", 0, "content://kr.co.welbevik.callbackspike.files/callback_images/" + png.getName());
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        open("OPEN_SMS_DRAFT");
        AlertDialog d = dialog();
        // The positive button stays disabled until the image is ready, which can finish off the
        // test thread; this polls up to 100 times at 20 ms, about two seconds.
        for (int i = 0; i < 100 && !d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        click(d, AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.SendMultimediaMessageParams p = sms().getLastSentMultimediaMessageParams();
        CallbackHistoryEntry h = history();
        java.io.File pdu = new java.io.File(app.getFilesDir(), "mms-out/" + h.id + ".pdu");
        // The send leaves a PDU file named after the history id and larger than the PNG; the SENT
        // result then deletes it.
        assertTrue(pdu.length() > png.length());
        assertEquals("MMS", h.kind);
        result(p.getSentIntent(), Activity.RESULT_OK);
        assertEquals("SENT", history().status);
        assertFalse(pdu.exists());
    }

    @Test
    public void longTextSendsLmsParts() {
        // The body is 14 Hangul characters repeated 8 times, 112 in all, too long for one SMS, so
        // it goes out as two multipart parts and is recorded as LMS.
        new CallbackMessageStore(app, (byte) 2).saveSettings(new CallbackDraft("missed", true, 0, 0, false, 0, 0, "안내",
                "가나다라마바사아자차카타파하".repeat(8), java.util.Arrays.asList("", "", "")));
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        open("OPEN_SMS_DRAFT");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextMultipartParams p = sms().getLastSentMultipartTextMessageParams();
        assertEquals(2, p.getParts().size());
        assertEquals("LMS", history().kind);
        // Status stays ACCEPTED until every part's sent intent has reported OK; the second report
        // makes it SENT.
        result(p.getSentIntents().get(0), Activity.RESULT_OK);
        assertEquals("ACCEPTED", history().status);
        result(p.getSentIntents().get(1), Activity.RESULT_OK);
        assertEquals("SENT", history().status);
    }

    @Test
    public void ruleSheetSaves() {
        MainActivity a = open("MAIN");
        // Opens the rule sheet for outgoing, which is off by default.
        new ActionClickListener(a, "outgoing", (byte) 2).onClick(null);
        idle();
        AlertDialog d = dialog();
        View root = d.getWindow().getDecorView();
        List<EditText> e = views(root, EditText.class, new ArrayList<>());
        List<CheckBox> c = views(root, CheckBox.class, new ArrayList<>());
        List<Spinner> sp = views(root, Spinner.class, new ArrayList<>());
        // The first Switch enables the rule; a blank title is then rejected and the sheet stays
        // open.
        views(root, Switch.class, new ArrayList<>()).get(0).setChecked(true);
        e.get(0).setText(" ");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("제목과 문자 내용을 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        e.get(0).setText("제목");
        e.get(1).setText("본문");
        c.get(0).setChecked(true);
        // The expected blockedDays 0b1000001 (65) has bits 0 and 6 set, matching checkboxes 0 and
        // 6, and blockedTimeEnabled is expected false with checkbox 7 off.
        c.get(6).setChecked(true);
        c.get(7).setChecked(false);
        c.get(8).setChecked(true);
        // Spinner 0 at position 3 is expected as repeatDays 3, and spinner 1 at position 1 as a
        // code expiry of 21600.
        sp.get(0).setSelection(3);
        sp.get(1).setSelection(1);
        // Revoked only after the sheet opened, so the save itself is what brings up the prompt.
        ConsentStore.setGranted(app, false);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("통화 후 문자 설정을 저장했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // an enabled rule without consent leads to the privacy notice
        assertTrue(a.isPromptShowing());
        CallbackDraft r = a.messageStore.loadSettings("outgoing");
        assertTrue(r.enabled);
        assertEquals(3, r.repeatDays);
        assertEquals(0b1000001, r.blockedDays);
        assertFalse(r.blockedTimeEnabled);
        assertEquals("제목", r.title);
        assertEquals("본문", r.body);
        assertTrue(a.messageStore.prefs.getBoolean("outgoing.messenger_direct_link", false));
        assertEquals(21600, a.messageStore.prefs.getInt("outgoing.conversation_code_expires_in", 0));
    }

    @Test
    public void historyListsAndDeletes() {
        CallbackMessageStore h = new CallbackMessageStore(app, (byte) 1);
        // Rows are picked out by the masking dots; the row ending 0002, for the second entry,
        // comes first.
        h.recordDispatch(java.util.UUID.randomUUID().toString(), "missed", "SMS", "01011110001", "old", 1, 1000);
        h.recordDispatch(java.util.UUID.randomUUID().toString(), "incoming", "LMS", "01011110002", "new", 2, 2000);
        MainActivity a = open("OPEN_CALLBACK_HISTORY");
        AlertDialog d = dialog();
        List<TextView> rows = new ArrayList<>();
        for (TextView t : views(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (t.getText().toString().contains("••••")) rows.add(t);
        assertTrue(rows.get(0).getText().toString().endsWith("0002"));
        rows.get(0).performClick();
        idle();
        // The detail dialog shows split-send progress 0/2 for that LMS entry.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("분할 발송  0/2건"));
        // The list's neutral button asks to delete all history, and the positive button of the
        // next dialog confirms.
        click(d, AlertDialog.BUTTON_NEUTRAL);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("발송 내역을 삭제했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertTrue(h.loadHistory().isEmpty());
        a.showCallbackHistory();
        idle();
        // With no history left, the reopened list's delete button is disabled.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void blockedNumbersAddAndRemove() {
        // Another number ending 5678 is blocked first, so its masked row matches the one added
        // below.
        new CallbackMessageStore(app, (byte) 3).blockPhone("01099995678", "");
        MainActivity a = open("MAIN");
        ActionClickListener blocked = new ActionClickListener(a, "blocked", (byte) 2);
        blocked.onClick(null);
        idle();
        AlertDialog list = dialog();
        // Item 0 of the list is the add entry, which is why the new number later shows at index 1.
        assertTrue(list.getListView().isShown());
        shadowOf(list).clickOnItem(0);
        idle();
        AlertDialog add = dialog();
        List<EditText> e = views(add.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // A number this short is rejected with an error on the field, and the dialog stays open.
        e.get(0).setText("12");
        click(add, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(e.get(0).getError());
        e.get(0).setText("010-1234-5678");
        e.get(1).setText("거래처");
        click(add, AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isShowing());
        // The dashed input is matched in +82 form, so stored numbers are compared after
        // normalization.
        assertTrue(DispatchEligibility.isPhoneBlocked(a, "+821012345678"));
        blocked.onClick(null);
        idle();
        list = dialog();
        assertEquals("010-****-5678 · 거래처", list.getListView().getAdapter().getItem(1));
        shadowOf(list).clickOnItem(1);
        idle();
        // Confirming the removal of item 1 unblocks only that number.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(DispatchEligibility.isPhoneBlocked(a, N));
        // the other number with the same mask stays blocked
        assertTrue(DispatchEligibility.isPhoneBlocked(a, "01099995678"));
    }

    @Test
    public void consentPromptAndWithdraw() {
        ConsentStore.setGranted(app, false);
        // Clearing the onboarding preferences makes this a first start, so the prompt opens on tab
        // 2.
        app.getSharedPreferences("callback_access_onboarding_v1", 0).edit().clear().commit();
        MainActivity a = open("MAIN");
        assertEquals(2, a.currentTab);
        assertTrue(a.isPromptShowing());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ConsentStore.isGranted(app));
        assertFalse(open("MAIN").isPromptShowing());
        // The ActivityButtonListener built here opens a confirmation whose positive button revokes
        // consent and disables every rule kind.
        new ActivityButtonListener(a, (byte) 1).onClick(null);
        idle();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(ConsentStore.isGranted(app));
        for (String k : CallbackMessageStore.kinds) assertFalse(a.messageStore.loadSettings(k).enabled);
    }

    // J6: a picked image is imported, dropped when the sheet is cancelled, kept on save, cleared by delete.
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void ruleSheetImages() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The Media provider from MessengerFlowTest is registered under t5.media to serve the PNG,
        // and the resolver is given a stream for the picked URI.
        MessengerFlowTest.Media.type = "image/png";
        MessengerFlowTest.Media.data = png.toByteArray();
        Robolectric.setupContentProvider(MessengerFlowTest.Media.class, "t5.media");
        Uri picked = Uri.parse("content://t5.media/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        MainActivity a = open("MAIN");
        CallbackImageStore store = new CallbackImageStore(a);
        String[] uri = new String[1];
        // Three rounds on slot 2: pick then cancel drops the imported file, pick then save keeps
        // it in the settings, and delete then save clears both, as the checks on save == 1 show.
        for (int save = 0; save < 3; save++) {
            new ActionClickListener(a, "missed", (byte) 2).onClick(null);
            idle();
            AlertDialog d = dialog();
            List<Button> b = new ArrayList<>();
            // Collects the pick and delete buttons in layout order: index 2 is slot 2's pick
            // button and index 3 its delete button.
            for (Button x : views(d.getWindow().getDecorView(), Button.class, new ArrayList<>())) if (x.getText().toString().matches("선택|삭제")) b.add(x);
            if (save < 2) {
                b.get(2).performClick();
                // The pick starts an activity for result; receiveResult feeds back the picked URI,
                // which the activity imports into the store.
                Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
                shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
                idle();
                uri[0] = a.attachmentSlots.paths.get(1);
                assertTrue(store.resolveCallbackFile(uri[0]).length() > 0);
                assertEquals("첨부이미지 2", a.attachmentSlots.labels[1].getText().toString());
            } else b.get(3).performClick();
            click(d, save == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
            assertEquals(save == 1, store.resolveCallbackFile(uri[0]).exists());
            assertEquals(save == 1 ? uri[0] : "", a.messageStore.loadSettings("missed").images.get(1));
        }
    }

    // J4 with the messenger guide: a fresh conversation code is shown and sent as a second SMS.
    @Test
    public void messengerGuideSentSecond() throws Exception {
        // Starts MessengerServerStub on 8765 and stores a token it issued, so the
        // conversation-code request succeeds; finally stops the server even when an assertion
        // fails.
        server.MessengerServerStub s = new server.MessengerServerStub();
        s.start(8765);
        try {
            session(s.issueToken());
            // Enables the messenger guide for missed calls with an expiry of 1800, which the guide
            // text shows as 30분.
            new CallbackMessageStore(app, (byte) 2).saveMessengerAccess("missed", true, false, 1800);
            phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
            open("OPEN_SMS_DRAFT");
            String text = guideText();
            // The backreference \1 requires the same six-digit code in the join link and in the
            // text.
            assertTrue(text, text.matches("(?s)솜씨메신저 바로 입장: http://127.0.0.1:8765/join\\?code=(\\d{6})\n대화번호 \\1 \\(30분 .*"));
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(N, sms().getLastSentTextMessageParams().getDestinationAddress());
            // The callback goes out as a single SMS and the guide as a multipart message whose
            // joined parts equal the shown text.
            assertEquals(text, String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
            assertEquals("콜백 문자와 누리메신저 접속 안내 문자의 발송을 통신사에 요청했습니다.", ShadowToast.getTextOfLatestToast());
            ArrayList<CallbackHistoryEntry> h = new CallbackMessageStore(app, (byte) 1).loadHistory();
            assertEquals(2, h.size());
            assertEquals(java.util.Set.of("솜씨메신저 접속 안내", "부재중 전화 안내"), h.stream().map(e -> e.title).collect(java.util.stream.Collectors.toSet()));
            // Both messages land in one conversation thread, next to two history entries.
            assertEquals(2, new SmsConversationStore(app).listThreads().get(0).messages().size());
        } finally {
            s.stop();
        }
    }

    // The draft's messenger guide, once a conversation code has arrived (null if none does).
    static String guideText() throws Exception {
        // Polls up to 100 times at 30 ms, about three seconds, for a TextView that shows a
        // six-digit conversation code.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            idle();
            if (dialog() != null) for (TextView t : views(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
                if (t.getText().toString().matches("(?s).*대화번호 \\d{6} .*")) return t.getText().toString();
            }
        }
        return null;
    }

    // The dialog that follows the one that waits for the conversation code.
    static AlertDialog afterWaiting() throws Exception {
        // The first dialog shown is the waiting dialog; this polls up to two seconds for it to
        // close and returns the dialog shown after it.
        AlertDialog waiting = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("대화번호 확인 중", shadowOf(waiting).getTitle().toString());
        for (int i = 0; i < 100 && waiting.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(waiting.isShowing());
        return dialog();
    }

    // An answer that can't be read still offers the callback text, without the guide.
    @Test
    public void guideFailureStillOffersCallback() throws Exception {
        // No server is started here, so the code request with token t fails and the draft opens
        // without the guide.
        session("t");
        new CallbackMessageStore(app, (byte) 2).saveMessengerAccess("missed", true, false, 1800);
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        open("OPEN_SMS_DRAFT");
        afterWaiting();
        assertEquals("메신저 대화번호를 확인할 수 없습니다. 콜백 문자만 보낼 수 있습니다.", ShadowToast.getTextOfLatestToast());
        for (TextView t : views(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) assertFalse(t.getText().toString().contains("대화번호"));
        // Only the callback is sent, so the toast is the single-message one.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("확인한 문자의 발송을 통신사에 요청했습니다.", ShadowToast.getTextOfLatestToast());
    }

    // A session the server refuses asks for a sign-in and opens no draft; signed in, the notification opens it with the guide.
    @Test
    public void guideOnExpiredSessionAsksForSignIn() throws Exception {
        server.MessengerServerStub s = new server.MessengerServerStub();
        s.start(8765);
        try {
            // The stub refuses the token refused; the expired-session dialog replaces the draft
            // and the stored token is cleared.
            session("refused");
            new CallbackMessageStore(app, (byte) 2).saveMessengerAccess("missed", true, false, 1800);
            phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
            MainActivity a = open("OPEN_SMS_DRAFT");
            AlertDialog expired = afterWaiting();
            assertEquals("로그인이 만료되었습니다", shadowOf(expired).getTitle().toString());
            assertNull(new CallbackMessageStore(app, (byte) 4).prefs.getString("access_token", null));
            click(expired, AlertDialog.BUTTON_POSITIVE);
            // The positive button opens the stub's authorize URL in another activity, while the
            // expired dialog stays the latest and no draft id is set.
            assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("http://127.0.0.1:8765/oauth/authorize"));
            // no draft opened, and the notification may open it again
            assertSame(expired, dialog());
            assertNull(a.currentDraftId);
            // With a token the stub issued, onNewIntent opens the draft again and the guide
            // appears.
            session(s.issueToken());
            a.onNewIntent(new Intent(MainActivity.ACTION_PREFIX + "OPEN_SMS_DRAFT"));
            assertNotNull(guideText());
        } finally {
            s.stop();
        }
    }

    @Test
    public void noDefaultSubscriptionReachesReceiver() throws Exception {
        phone(N, EXTRA_STATE_RINGING, EXTRA_STATE_IDLE);
        open("OPEN_SMS_DRAFT");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Sends the sent intent with the fill-in extra noDefault, which the receiver records as a
        // failure with code NO_DEFAULT_SMS_SUBSCRIPTION.
        sms().getLastSentTextMessageParams().getSentIntent().send(app, 0, new Intent().putExtra("noDefault", true));
        idle();
        assertEquals("FAILED", history().status);
        assertEquals("NO_DEFAULT_SMS_SUBSCRIPTION", history().code);
    }
}
