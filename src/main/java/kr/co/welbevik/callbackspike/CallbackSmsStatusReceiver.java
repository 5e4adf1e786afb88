/*
 * Turns send and delivery status broadcasts for callback messages into history updates, user
 * notifications and conversation status. onReceive first validates the extras. It then maps the
 * broadcast's result code to an error name through smsResultName or mmsResultName and passes it to
 * CallbackMessageStore.updateHistory. The entry that call returns drives the notification text
 * under id 4103 and the status written to SmsConversationStore. For MMS sends, the stored PDU file
 * named after the attempt id is removed whatever the result. When no entry comes back, a failed
 * send still raises a generic failure notification under the same id.
 */
package kr.co.welbevik.callbackspike;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import unnamed.CallbackHistoryEntry;
import unnamed.CallbackMessageStore;
import unnamed.SmsConversationStore;

public final class CallbackSmsStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the three status actions are handled; a broadcast with any other action is left
        // untouched.
        if (!"kr.co.welbevik.callbackspike.SMS_SENT".equals(action)
                && !"kr.co.welbevik.callbackspike.SMS_DELIVERED".equals(action)
                && !"kr.co.welbevik.callbackspike.MMS_SENT".equals(action)) {
            return;
        }
        String attemptId = intent.getStringExtra("sms_attempt_id");
        String expectedAction = intent.getStringExtra("rule_action");
        // The defaults of -1 and 0 make a missing part index or count fail the range check below,
        // so a broadcast without these extras is dropped.
        int partIndex = intent.getIntExtra("part_index", -1);
        int partCount = intent.getIntExtra("part_count", 0);
        String kind = intent.getStringExtra("message_kind");
        if (attemptId == null) return;
        try {
            // The attempt id must parse as a UUID; anything else ends processing before the id
            // reaches the store or is used to build a file name.
            UUID.fromString(attemptId);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Drops the broadcast unless the store supports the rule action, the kind is SMS, LMS or
        // MMS, and 0 <= partIndex < partCount. For example, partCount 2 accepts indexes 0 and 1
        // and rejects 2.
        if (!CallbackMessageStore.isSupportedAction(expectedAction)
                || (!"SMS".equals(kind)
                && !"LMS".equals(kind)
                && !"MMS".equals(kind))
                || partIndex < 0
                || partCount < 1
                || partIndex >= partCount) {
            return;
        }
        // Result code carried by this broadcast; Activity.RESULT_OK counts as success for all
        // three actions, and any other value counts as failure.
        int resultCode = getResultCode();
        boolean noDefaultSubscription = intent.getBooleanExtra("noDefault", false);
        boolean mmsSent = "kr.co.welbevik.callbackspike.MMS_SENT".equals(action);
        boolean isSentStatus = "kr.co.welbevik.callbackspike.SMS_SENT".equals(action) || mmsSent;
        // MMS results always use the MMS names; for SMS, a noDefault extra of true wins over the
        // code. For example, SMS_SENT with RESULT_ERROR_RADIO_OFF gives RADIO_OFF, and a
        // successful send gives RESULT_OK, which is passed along as well.
        String errorName = mmsSent ? mmsResultName(resultCode)
                : noDefaultSubscription ? "NO_DEFAULT_SMS_SUBSCRIPTION"
                : smsResultName(resultCode);
        // Stays null if the store throws or returns null, which routes control to the fallback
        // failure notification instead of the entry-based one.
        CallbackHistoryEntry entry = null;
        // Any RuntimeException from building the store or updating the history is swallowed,
        // leaving entry null.
        try {
            CallbackMessageStore store = new CallbackMessageStore(context, (byte) 1);
            if (isSentStatus) {
                // A sent report passes null as the status on success and FAILED otherwise, with
                // the sent flag carrying the outcome and the delivered flag left false.
                boolean success = resultCode == Activity.RESULT_OK;
                long updatedAt = System.currentTimeMillis();
                entry = store.updateHistory(
                        attemptId,
                        success ? null : "FAILED",
                        errorName,
                        success,
                        false,
                        updatedAt
                );
            } else {
                // Reached only for SMS_DELIVERED: a failure is recorded as DELIVERY_UNCONFIRMED,
                // and only the delivered flag can be true.
                boolean delivered = resultCode == Activity.RESULT_OK;
                long updatedAt = System.currentTimeMillis();
                entry = store.updateHistory(
                        attemptId,
                        delivered ? null : "DELIVERY_UNCONFIRMED",
                        errorName,
                        false,
                        delivered,
                        updatedAt
                );
            }
        } catch (RuntimeException ignored) {
        }
        if (mmsSent) {
            // Remove the stored MMS PDU, but only if it resolves inside the mms-out directory.
            try {
                // Parsed again so the file name below is built only from a UUID string; a parse
                // failure is caught and skips the deletion.
                UUID.fromString(attemptId);
                File storedPduDirectory = new File(context.getFilesDir(), "mms-out");
                // Canonicalising resolves relative segments before the parent comparison, so the
                // delete only reaches a file whose parent is the mms-out directory itself.
                File artifact = new File(storedPduDirectory, attemptId + ".pdu")
                        .getCanonicalFile();
                if (storedPduDirectory.getCanonicalFile().equals(
                        artifact.getParentFile())) {
                    // The result of delete is not checked, so an already missing file is not
                    // treated as an error.
                    artifact.delete();
                }
            } catch (IllegalArgumentException | NullPointerException
                    | IOException ignored) {
            }
        }
        if (entry != null) {
            // The notification follows the status stored in the returned entry, not this
            // broadcast's result code. A status outside these four posts nothing, but it still
            // updates the conversation below as queued.
            boolean hasProjection = "SENT".equals(entry.status)
                    || "DELIVERED".equals(entry.status);
            boolean hasError = "FAILED".equals(entry.status)
                    || "DELIVERY_UNCONFIRMED".equals(entry.status);
            if (hasProjection || hasError) {
                String target = entry.destination;
                // Below Android 13 no runtime permission is needed; from 13 on, POST_NOTIFICATIONS
                // must be granted or the notification is skipped, while the conversation update
                // still runs.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED)) {
                        NotificationManager manager = context.getSystemService(NotificationManager.class);
                        if (manager != null) {
                            final String channelId = "callback-draft";
                            // The channel is created before every post so it exists even when this
                            // receiver is the first code to run; creating an existing id again
                            // does not add a second channel.
                            NotificationChannel channel = new NotificationChannel(
                                    channelId,
                                    "통화 후 문자 발송",
                                    NotificationManager.IMPORTANCE_DEFAULT
                            );
                            channel.setDescription("통화 후 문자 확인 요청과 발송 결과를 알립니다.");
                            manager.createNotificationChannel(channel);
                            // Error statuses get the error category, successful ones the status
                            // category.
                            boolean attention = hasError;
                            // The title is chosen in order: DELIVERED, SENT, DELIVERY_UNCONFIRMED,
                            // then any other status. That last case can only be FAILED here,
                            // because hasProjection or hasError held.
                            String title = "DELIVERED".equals(entry.status)
                                    ? target + " 수신이 확인됐습니다"
                                    : "SENT".equals(entry.status)
                                    ? target + " 발송을 완료했습니다"
                                    : "DELIVERY_UNCONFIRMED".equals(entry.status)
                                    ? target + " 수신 여부를 확인하지 못했습니다"
                                    : target + " 발송에 실패했습니다";
                            String text = CallbackMessageStore.actionLabel(entry.action)
                                    + " · "
                                    + CallbackMessageStore.statusLabel(entry.status)
                                    + " · 눌러서 내역 확인";
                            Intent openIntent = new Intent(
                                    context,
                                    MainActivity.class
                            )
                                    .setAction("kr.co.welbevik.callbackspike.action.OPEN_CALLBACK_HISTORY")
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    );
                            // The request code comes from the entry id's hash, so results for
                            // different entries usually get separate PendingIntents; all of them
                            // open the callback history screen.
                            PendingIntent content = PendingIntent.getActivity(
                                    context,
                                    entry.id.hashCode(),
                                    openIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            | PendingIntent.FLAG_IMMUTABLE
                            );
                            // setOnlyAlertOnce(false) makes each repost under the same id alert
                            // again, so a delivered report arriving after a sent one is noticed.
                            Notification notification =
                                    new Notification.Builder(context, channelId)
                                            .setSmallIcon(
                                                    android.R.drawable.sym_action_chat
                                            )
                                            .setContentTitle(title)
                                            .setContentText(text)
                                            .setContentIntent(content)
                                            .setAutoCancel(true)
                                            .setOnlyAlertOnce(false)
                                            .setCategory(
                                                    attention
                                                            ? Notification.CATEGORY_ERROR
                                                            : Notification.CATEGORY_STATUS
                                            )
                                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                                            .build();
                            // Results and the fallback below share id 4103, apart from
                            // PhoneStateReceiver's confirmation prompt (4101), so no result
                            // replaces a prompt still waiting.
                            manager.notify(4103, notification);
                        }
                    }
            }
            try {
                // Maps the entry status to the conversation's lowercase status, falling back to
                // queued for any other value; failures here are ignored.
                new SmsConversationStore(context).updateMessageStatus(
                        attemptId,
                        "DELIVERED".equals(entry.status)
                                ? "delivered"
                                : "SENT".equals(entry.status)
                                ? "sent"
                                : "DELIVERY_UNCONFIRMED"
                                .equals(entry.status)
                                ? "delivery_unconfirmed"
                                : "FAILED".equals(entry.status)
                                ? "failed" : "queued"
                );
            } catch (RuntimeException ignored) {
            }
        } else if (isSentStatus && resultCode != Activity.RESULT_OK
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel("callback-draft", "통화 후 문자 발송", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("통화 후 문자 확인 요청과 발송 결과를 알립니다.");
                manager.createNotificationChannel(channel);
                Intent history = new Intent(
                        context,
                        MainActivity.class
                )
                        .setAction("kr.co.welbevik.callbackspike.action.OPEN_CALLBACK_HISTORY")
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                // Request code 0 is fixed, so every fallback notification shares one PendingIntent
                // to the history screen.
                PendingIntent content = PendingIntent.getActivity(
                        context,
                        0,
                        history,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );
                // Shown instead of the full notification on a secure lock screen, since the full
                // one is VISIBILITY_PRIVATE.
                Notification publicNotification =
                        new Notification.Builder(context, "callback-draft")
                                .setSmallIcon(
                                        android.R.drawable.sym_action_chat
                                )
                                .setContentTitle("솜씨 콜백 알림")
                                .setContentText("문자 발송 결과를 확인하세요.")
                                .build();
                Notification notification =
                        new Notification.Builder(context, "callback-draft")
                                .setSmallIcon(android.R.drawable.sym_action_chat)
                                .setContentTitle("문자를 보내지 못했습니다")
                                .setContentText("통신 상태와 문자 SIM 설정을 확인해 주세요.")
                                .setContentIntent(content)
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true)
                                .setCategory(Notification.CATEGORY_ERROR)
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setPublicVersion(publicNotification)
                                .build();
                manager.notify(4103, notification);
            }
        }
    }

    /**
     * Translates an SMS send result code into the fixed name stored as the error; any code not
     * listed maps to RESULT_ERROR_OTHER.
     */
    private String smsResultName(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "GENERIC_FAILURE";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "RADIO_OFF";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "NULL_PDU";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "NO_SERVICE";
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                return "LIMIT_EXCEEDED";
            case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
                return "FDN_CHECK_FAILURE";
            case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                return "SHORT_CODE_NOT_ALLOWED";
            case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                return "SHORT_CODE_NEVER_ALLOWED";
            case SmsManager.RESULT_RADIO_NOT_AVAILABLE:
                return "RADIO_NOT_AVAILABLE";
            case SmsManager.RESULT_NETWORK_REJECT:
                return "NETWORK_REJECT";
            case SmsManager.RESULT_INVALID_ARGUMENTS:
                return "INVALID_ARGUMENTS";
            case SmsManager.RESULT_INVALID_STATE:
                return "INVALID_STATE";
            case SmsManager.RESULT_NO_MEMORY:
                return "NO_MEMORY";
            case SmsManager.RESULT_INVALID_SMS_FORMAT:
                return "INVALID_SMS_FORMAT";
            case SmsManager.RESULT_SYSTEM_ERROR:
                return "SYSTEM_ERROR";
            case SmsManager.RESULT_MODEM_ERROR:
                return "MODEM_ERROR";
            case SmsManager.RESULT_NETWORK_ERROR:
                return "NETWORK_ERROR";
            case SmsManager.RESULT_ENCODING_ERROR:
                return "ENCODING_ERROR";
            case SmsManager.RESULT_INVALID_SMSC_ADDRESS:
                return "INVALID_SMSC_ADDRESS";
            case SmsManager.RESULT_OPERATION_NOT_ALLOWED:
                return "OPERATION_NOT_ALLOWED";
            case SmsManager.RESULT_INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case SmsManager.RESULT_NO_RESOURCES:
                return "NO_RESOURCES";
            case SmsManager.RESULT_CANCELLED:
                return "CANCELLED";
            case SmsManager.RESULT_REQUEST_NOT_SUPPORTED:
                return "REQUEST_NOT_SUPPORTED";
            default:
                return "RESULT_ERROR_OTHER";
        }
    }

    /**
     * Same mapping for MMS result codes, with unknown codes giving MMS_ERROR_OTHER.
     */
    private String mmsResultName(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case SmsManager.MMS_ERROR_UNSPECIFIED:
                return "MMS_ERROR_UNSPECIFIED";
            case SmsManager.MMS_ERROR_INVALID_APN:
                return "MMS_ERROR_INVALID_APN";
            case SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS:
                return "MMS_ERROR_UNABLE_CONNECT_MMS";
            case SmsManager.MMS_ERROR_HTTP_FAILURE:
                return "MMS_ERROR_HTTP_FAILURE";
            case SmsManager.MMS_ERROR_IO_ERROR:
                return "MMS_ERROR_IO_ERROR";
            case SmsManager.MMS_ERROR_RETRY:
                return "MMS_ERROR_RETRY";
            case SmsManager.MMS_ERROR_CONFIGURATION_ERROR:
                return "MMS_ERROR_CONFIGURATION_ERROR";
            case SmsManager.MMS_ERROR_NO_DATA_NETWORK:
                return "MMS_ERROR_NO_DATA_NETWORK";
            default:
                return "MMS_ERROR_OTHER";
        }
    }
}
