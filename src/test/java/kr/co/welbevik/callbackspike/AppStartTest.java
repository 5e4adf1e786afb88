/*
 * Robolectric tests of MainActivity's start-up: the tab and page it opens with or without an
 * action intent, the one-time access prompt, the dialog each notification action opens, reopening
 * a cancelled draft through a new intent, and back navigation. Each test stubs the Android
 * keystore and sets the stored automatic-prompt version. It may seed a missed call through
 * PendingCallStore, then starts the activity and drains the main looper before asserting.
 */
package kr.co.welbevik.callbackspike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.PendingCallStore;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before
    public void setUp() {
        host.AndroidKeyStoreStub.install();
        // Stores version 9 as already prompted, so tests start without the automatic access
        // prompt; startAndTabs resets it to 0 to see the prompt.
        prompted(9);
    }

    void prompted(int version) {
        // commit writes synchronously, so the activity built afterwards reads the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("callback_access_onboarding_v1", 0).edit()
                .putInt("last_automatic_prompt_version", version).commit();
    }

    void start(String action) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (action != null) i.setAction(MainActivity.ACTION_PREFIX + action);
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = ctl.get();
        // Runs what the activity posted to the main looper, such as showing a dialog, before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the title of the page shown in the content frame
    String page() {
        // Assumes the content frame's first child is a scroll container whose first child group
        // starts with the title TextView.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) a.contentFrame).getChildAt(0);
        return ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static String missedCall() {
        PendingCallStore calls = new PendingCallStore(RuntimeEnvironment.getApplication());
        // A RINGING then IDLE pair with no OFFHOOK leaves an unanswered call record; the IDLE
        // result carries its record id.
        calls.handlePhoneState("RINGING", "01012345678", false, false);
        return calls.handlePhoneState("IDLE", "01012345678", false, false).recordId;
    }

    String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is dismissed.
        return d != null && d.isShowing() ? shadowOf(d).getTitle().toString() : null;
    }

    @Test
    public void startAndTabs() {
        prompted(0);
        start(null);
        // the first start with a rule enabled (missed, incoming by default) prompts for access once
        assertEquals(2, a.currentTab);
        assertTrue(a.isPromptShowing());
        // Finishing and rebuilding the activity shows that the prompt is not repeated and that the
        // default tab is 0.
        ctl.pause().stop().destroy();
        start(null);
        assertEquals(0, a.currentTab);
        assertEquals("메신저", page());
        assertFalse(a.isPromptShowing());
        String[] titles = {"메신저", "통화 후 문자", "설정"};
        // Visits tabs 1, 2 and 0, so every switch changes the tab and the loop ends where it
        // began.
        for (int t : new int[] {1, 2, 0}) {
            a.switchTab(t);
            assertEquals(t, a.currentTab);
            assertEquals(titles[t], page());
        }
    }

    @Test
    public void openSmsDraft() {
        String id = missedCall();
        start("OPEN_SMS_DRAFT");
        assertEquals(1, a.currentTab);
        assertEquals(id, a.currentDraftId);
        // The dialog title is passed as the failure message; the title only has to end with the
        // confirmation text.
        assertTrue(dialog(), dialog().endsWith("문자 발송 확인"));
    }

    @Test
    public void openHistory() {
        start("OPEN_CALLBACK_HISTORY");
        assertEquals(1, a.currentTab);
        assertEquals("콜백 발송 내역", dialog());
    }

    @Test
    public void openAccess() {
        start("OPEN_CALLBACK_ACCESS");
        assertEquals(2, a.currentTab);
        assertEquals("콜백 문자 기능 안내", dialog());
    }

    // a draft closed without a decision reopens when the notification is tapped again
    @Test
    public void newIntent() throws Exception {
        String id = missedCall();
        start("OPEN_SMS_DRAFT");
        // the running MainActivity takes the notifications' and the sign-in redirect's intents
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).launchMode);
        // Cancelling without a decision must clear currentDraftId and leave no dialog showing.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.currentDraftId);
        assertNull(dialog());
        // ctl.newIntent delivers the intent to the same activity instance, which single-task
        // launch mode makes the path for notification taps.
        ctl.newIntent(new Intent(MainActivity.ACTION_PREFIX + "OPEN_SMS_DRAFT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, a.currentDraftId);
        assertTrue(dialog(), dialog().endsWith("문자 발송 확인"));
    }

    // back in a conversation returns to its tab's list; back on a list finishes the activity
    @Test
    public void back() {
        start(null);
        a.switchTab(1);
        a.startSmsDraft();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText("01012345678");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.inConversation);
        a.onBackPressed();
        assertFalse(a.inConversation);
        assertEquals("통화 후 문자", page());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
