/*
 * Handles phone state broadcasts and, when the rules accept a finished call, asks the user to
 * confirm a callback message. The state, number and call-log permission go to
 * PendingCallStore.handlePhoneState, whose StateEvent supplies a phone number, a pending record id
 * and a code. A state ending in _NUMBER_UNAVAILABLE raises a setup notice (id 4102) that links to
 * the access screen. With a nonzero code and a number, DispatchEligibility checks the settings for
 * that code against the local time and the last dispatch time. An ineligible or failed check
 * removes the pending record; an eligible one posts a high-importance prompt (id 4101) that opens
 * the draft screen.
 */
package kr.co.welbevik.callbackspike;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.time.ZonedDateTime;

import unnamed.CallStateCodes;
import unnamed.CallbackDraft;
import unnamed.CallbackMessageStore;
import unnamed.DispatchEligibility;
import unnamed.PendingCallStore;
import unnamed.StateEvent;

public final class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) return;
        // present lets the store tell an absent number extra from one that exists but is null.
        // readCallLog is passed because, without that permission, the broadcast may withhold the
        // number.
        boolean present = intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String number = present ? intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) : null;
        boolean readCallLog = context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
        PendingCallStore store = new PendingCallStore(context);
        StateEvent event;
        try {
            // If the store throws, the broadcast is dropped with no notification and no
            // eligibility check.
            event = store.handlePhoneState(state, number, present, readCallLog);
        } catch (RuntimeException e) {
            return;
        }
        String outgoingNumber = event.phone;
        String pendingId = event.recordId;
        // The code selects the settings, the eligibility input and the prompt title below; a value
        // of 0 stops processing at the check that follows the setup notice.
        int onlyValidSimSlot = event.code;
        // This setup notice is independent of the callback flow: after it is posted, processing
        // continues to the checks below.
        if (event.state.endsWith("_NUMBER_UNAVAILABLE")
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            NotificationManager permissionManager =
                    context.getSystemService(NotificationManager.class);
            if (permissionManager != null) {
                NotificationChannel errorChannel = new NotificationChannel("callback-draft", "통화 후 문자 발송", NotificationManager.IMPORTANCE_DEFAULT);
                errorChannel.setDescription("통화 후 문자 확인 요청과 발송 결과를 알립니다.");
                permissionManager.createNotificationChannel(errorChannel);
                Intent permissionIntent = new Intent(context, MainActivity.class)
                        .setAction("kr.co.welbevik.callbackspike.action.OPEN_CALLBACK_ACCESS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent permissionFlow = PendingIntent.getActivity(
                        context,
                        1,
                        permissionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                Notification notification = new Notification.Builder(context, "callback-draft")
                        .setSmallIcon(android.R.drawable.sym_action_chat)
                        .setContentTitle("콜백 사용 준비가 필요합니다")
                        .setContentText("통화 번호 권한과 통화 식별 역할을 확인해 주세요.")
                        .setContentIntent(permissionFlow)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(Notification.CATEGORY_ERROR)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .build();
                permissionManager.notify(4102, notification);
            }
        }
        // Without a code or a number there is nothing to evaluate, and the pending record is left
        // as is.
        if (onlyValidSimSlot == 0 || outgoingNumber == null) return;
        CallbackMessageStore messages = new CallbackMessageStore(context, (byte) 2);
        CallbackDraft callbackDraft = messages.loadSettings(
                        CallStateCodes.describe(
                                onlyValidSimSlot
                        )
                );
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        long attemptedAt = System.currentTimeMillis();
        android.content.SharedPreferences dispatchHistory = context.getSharedPreferences(
                "callback_dispatch_history_v1",
                Context.MODE_PRIVATE
        );
        String eligibility;
        // A null draft throws here, because callbackDraft.action is read in the argument list. The
        // record is then removed just like for an evaluation error.
        try {
            // The day is the ISO day of week, 1 for Monday to 7 for Sunday, and the time is
            // minutes since local midnight, so 14:05 gives 845. The last dispatch time is read per
            // number and action and defaults to 0 when none is stored.
            eligibility = DispatchEligibility.evaluate(
                    callbackDraft,
                    now.getDayOfWeek().getValue(),
                    now.getHour() * 60 + now.getMinute(),
                    attemptedAt,
                    dispatchHistory.getLong(
                            DispatchEligibility.historyKey(outgoingNumber, callbackDraft.action),
                            0L
                    )
            );
        } catch (RuntimeException e) {
            store.removeRecord(pendingId);
            return;
        }
        // Any result other than ELIGIBLE discards the pending record, the same as an evaluation
        // error.
        if (!"ELIGIBLE".equals(eligibility)) {
            store.removeRecord(pendingId);
            return;
        }
        // Without notification permission on Android 13 or later, the prompt is skipped and,
        // unlike the ineligible case, the record is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            if (notificationManager == null
                    || !notificationManager.areNotificationsEnabled()) return;
            // Prompts use their own high-importance channel, apart from the default-importance
            // channel used for results and setup notices.
            NotificationChannel channel = new NotificationChannel(
                    "callback-confirmation-v2",
                    "문자 발송 확인",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(
                    "통화가 끝난 뒤 수신 번호와 문자 내용을 확인하도록 알립니다."
            );
            channel.enableVibration(true);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_PRIVATE
            );
            notificationManager.createNotificationChannel(channel);
            // Re-reading the channel catches one the user has blocked. Creating it again does not
            // raise an existing channel's importance, so the code returns instead of posting to a
            // blocked channel.
            NotificationChannel createdChannel =
                    notificationManager.getNotificationChannel("callback-confirmation-v2");
            if (createdChannel == null
                    || createdChannel.getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                return;
            }
            Intent launch = new Intent(
                    context,
                    MainActivity.class
            )
                    .setAction("kr.co.welbevik.callbackspike.action.OPEN_SMS_DRAFT")
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );
            PendingIntent flow = PendingIntent.getActivity(
                    context,
                    pendingId.hashCode(),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
            );
            Notification publicNotification =
                    new Notification.Builder(context, "callback-confirmation-v2")
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle("솜씨 콜백 알림")
                            .setContentText("보낼 문자를 확인해 주세요.")
                            .build();
            // The action button opens the same flow as tapping the notification body.
            Notification.Action send =
                    new Notification.Action.Builder(
                            android.R.drawable.sym_action_chat,
                            "발송 확인 열기",
                            flow
                    )
                            .build();
            // Code 1 gives the missed-call title, 2 the ended-incoming-call title, and any other
            // nonzero code the ended-outgoing-call title.
            String statusTitle = onlyValidSimSlot == 1
                    ? "받지 못한 전화가 있습니다"
                    : onlyValidSimSlot == 2
                    ? "수신 통화가 끝났습니다"
                    : "발신 통화가 끝났습니다";
            // setOnlyAlertOnce(false) lets a new prompt alert even when it replaces one already
            // shown; the public version hides the details on a secure lock screen.
            Notification notification =
                    new Notification.Builder(context, "callback-confirmation-v2")
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle(statusTitle)
                            .setContentText("수신 번호와 내용을 확인한 뒤 발송 여부를 선택하세요.")
                            .setContentIntent(flow)
                            .addAction(send)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(false)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(publicNotification)
                            .build();
            // This shares id 4101 with the send request notice, so it replaces it if shown.
            notificationManager.notify(4101, notification);
        } catch (RuntimeException ignored) {
        }
    }
}
