/*
 * Static helpers around one outbound SMS. evaluate decides whether a draft may go out now, and
 * isPhoneBlocked and historyKey derive keyed digests of a number. sendDraft records the attempt,
 * builds per-part result intents, sends, and then marks the history, the conversation log and the
 * callback checkpoint, in that order. The history and log writers swallow runtime errors, so
 * bookkeeping cannot turn a completed send into a failure.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Rules and shared steps of callback and messenger-forward sends: eligibility after a call,
 * blocked numbers, the SMS subscription, result intents and history updates.
 */
public final class DispatchEligibility {

    /**
     * isoDay runs from 1 (Monday) to 7 and maps to bit isoDay - 1 of blockedDays. A blocked window
     * whose start is after its end wraps midnight, so 22:00 to 08:00 blocks 23:00 and 07:59.
     * Returns "ELIGIBLE" or the reason the draft may not be offered.
     */
    public static String evaluate(CallbackDraft draft, int isoDay, int minuteOfDay, long now, long lastSentAt) {
        if (!draft.enabled) return "DISABLED";
        // Example: isoDay 3 tests 1 << 2, which is 4, so blockedDays 4 blocks only that day. The
        // checks run in order, so a disabled draft reports DISABLED even on a blocked day.
        if ((draft.blockedDays & 1 << (isoDay - 1)) != 0) return "BLOCKED_WEEKDAY";
        // With start 1320 and end 480 the wrapping branch applies: 1380 and 479 are blocked, while
        // 480 and 1319 pass. An equal start and end blocks no minute at all.
        if (draft.blockedTimeEnabled && (draft.blockedStart <= draft.blockedEnd
                ? minuteOfDay >= draft.blockedStart && minuteOfDay < draft.blockedEnd
                : minuteOfDay >= draft.blockedStart || minuteOfDay < draft.blockedEnd)) return "BLOCKED_TIME";
        // A lastSentAt of 0 skips this check. With repeatDays 2 and 30 hours since the last send,
        // the elapsed time is under 172,800,000 ms, so the result is REPEAT_INTERVAL. The L suffix
        // makes the multiplication long.
        if (draft.repeatDays > 0 && lastSentAt > 0 && now - lastSentAt < draft.repeatDays * 86_400_000L) {
            return "REPEAT_INTERVAL";
        }
        return "ELIGIBLE";
    }

    /**
     * Key of the last-sent time in callback_dispatch_history_v1: the action and a keyed digest of the
     * number, so no number is stored in plain text.
     */
    public static String historyKey(String phone, String action) {
        try {
            // The digest uses the same key as the blocked list, so a given number and action
            // always produce the same key, and a later lookup finds the earlier send.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(CallbackMessageStore.blockedPhoneKey());
            // URL_SAFE, NO_PADDING and NO_WRAP turn the 32-byte digest into one 43-character token
            // with no plus, slash, equals sign or newline.
            return action + "." + Base64.encodeToString(mac.doFinal(phone.getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (GeneralSecurityException error) {
            // A missing algorithm or a rejected key becomes an unchecked exception, which reaches
            // the caller uncaught.
            throw new IllegalStateException("Dispatch history key failed.", error);
        }
    }

    /**
     * A number that is not a Korean mobile number cannot be on the list, so it is not blocked.
     */
    public static boolean isPhoneBlocked(Context context, String phone) {
        String digest;
        try {
            digest = CallbackMessageStore.hashPhone(phone);
        } catch (IllegalArgumentException notMobile) {
            return false;
        }
        // Matching is by digest only. Each call loads the list through a new store and scans every
        // entry.
        for (BlockedNumber entry : new CallbackMessageStore(context, (byte) 3).loadBlockedPhones()) {
            if (entry.digest.equals(digest)) return true;
        }
        return false;
    }

    public static SubscriptionHolder resolveSubscription(Context context) {
        int id = SmsManager.getDefaultSmsSubscriptionId();
        // With no default SMS subscription the holder carries a null manager. sendDraft would then
        // fail inside its RuntimeException catch, record SEND_FAILED and return 8.
        if (id == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return new SubscriptionHolder(null);
        return new SubscriptionHolder(SmsManager.getSmsManagerForSubscriptionId(id));
    }

    /**
     * One PendingIntent per part for CallbackSmsStatusReceiver. The data URI names the attempt and
     * part, so no two parts or attempts share a PendingIntent. Mutable, so the platform's noDefault
     * fill-in reaches the receiver.
     */
    public static ArrayList<PendingIntent> createPendingIntents(Context context, String attemptId, String action, String kind,
                                                                int partCount, String broadcastAction) {
        ArrayList<PendingIntent> intents = new ArrayList<>();
        for (int i = 0; i < partCount; i++) {
            // For attempt a1 with three parts, the URIs are callback-attempt:a1/0, a1/1 and a1/2.
            // Intent matching includes the data, so with request code 0 FLAG_UPDATE_CURRENT only
            // refreshes the extras of the same part.
            Intent intent = new Intent(broadcastAction, Uri.parse("callback-attempt:" + attemptId + "/" + i))
                    .setClassName(context.getPackageName(), "kr.co.welbevik.callbackspike.CallbackSmsStatusReceiver")
                    .putExtra("sms_attempt_id", attemptId)
                    .putExtra("rule_action", action)
                    .putExtra("part_index", i)
                    .putExtra("part_count", partCount)
                    .putExtra("message_kind", kind);
            intents.add(PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
        return intents;
    }

    /**
     * The send call returned, so the carrier took the request. Errors are swallowed: the message is
     * already on its way.
     */
    public static void markDispatched(CallbackMessageStore archive, String attemptId) {
        try {
            archive.updateHistory(attemptId, "ACCEPTED", "ACCEPTED", false, false, System.currentTimeMillis());
        } catch (RuntimeException ignored) {
        }
    }

    public static void recordFailure(CallbackMessageStore archive, String attemptId, String code) {
        try {
            archive.updateHistory(attemptId, "FAILED", code, false, false, System.currentTimeMillis());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Mirrors a sent message into the SMS conversation store, where the result receiver later
     * updates its status.
     */
    public static void logOutgoing(Context context, String attemptId, String phone, String text, String kind, String action) {
        try {
            new SmsConversationStore(context).addOutgoingMessage(attemptId, phone, text, kind, action, System.currentTimeMillis());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends the messenger access text of a callback as SMS or LMS under its own attempt id and
     * history entry, then sets the ".code_queued" checkpoint of the callback, so a retry does not
     * send it twice. Returns 1 sent, 4 permission problem or 8 failure.
     */
    public static int sendDraft(MainActivity activity, String phone, CallbackDraft draft, String callbackId, String text,
                                SubscriptionHolder subscription, CallbackMessageStore queue) {
        // The method returns before anything is recorded, so a retry leaves no second history
        // entry.
        if (queue.prefs.getBoolean(callbackId + ".code_queued", false)) return 1;
        // One UUID names the history entry, the result intents and the logged message, so status
        // broadcasts can be matched back to all three.
        String attemptId = UUID.randomUUID().toString();
        CallbackMessageStore archive = new CallbackMessageStore(activity, (byte) 1);
        try {
            SmsManager smsManager = (SmsManager) subscription.manager;
            // divideMessage splits the text at the per-message limit. One part goes out as SMS;
            // several go out as a multipart send labelled LMS.
            ArrayList<String> parts = smsManager.divideMessage(text);
            String kind = parts.size() == 1 ? "SMS" : "LMS";
            try {
                // The attempt is recorded before sending, so a status broadcast can find it. A
                // failed record is ignored and the send still goes ahead.
                archive.recordDispatch(attemptId, draft.action, kind, phone, "솜씨메신저 접속 안내", parts.size(), System.currentTimeMillis());
            } catch (RuntimeException ignored) {
            }
            ArrayList<PendingIntent> sent = createPendingIntents(activity, attemptId, draft.action, kind, parts.size(),
                    "kr.co.welbevik.callbackspike.SMS_SENT");
            ArrayList<PendingIntent> delivered = createPendingIntents(activity, attemptId, draft.action, kind, parts.size(),
                    "kr.co.welbevik.callbackspike.SMS_DELIVERED");
            if (parts.size() == 1) {
                smsManager.sendTextMessage(phone, null, text, sent.get(0), delivered.get(0));
            } else {
                smsManager.sendMultipartTextMessage(phone, null, parts, sent, delivered);
            }
            markDispatched(archive, attemptId);
            logOutgoing(activity, attemptId, phone, text, kind, draft.action);
            // The checkpoint is set only after the send call returned, so a send that throws
            // leaves the callback free to be tried again.
            queue.markCheckpoint(callbackId, ".code_queued");
            return 1;
        } catch (SecurityException error) {
            recordFailure(archive, attemptId, "SECURITY_EXCEPTION");
            return 4;
        } catch (RuntimeException error) {
            recordFailure(archive, attemptId, "SEND_FAILED");
            return 8;
        }
    }

    /**
     * Null-safe: two nulls are equal, and a single null is not.
     */
    public static boolean areEqual(String first, String second) {
        return Objects.equals(first, second);
    }
}
