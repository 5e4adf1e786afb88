/*
 * Handles the send button of a post-call message dialog. It first checks that the dialog still
 * matches the stored call, then claims the call with a timestamp in preferences under a shared
 * lock so that only one tap sends. It then checks eligibility and sends the draft, as MMS when it
 * has images or as one or more SMS parts otherwise, followed by the optional extra text through
 * DispatchEligibility.sendDraft. Archiving of each dispatch is best effort, and each failure is
 * recorded with its reason. The result code chosen along the way decides the ending: success
 * clears the stored call, records history and posts a notification, and any other code shows a
 * matching toast and releases the claim.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import kr.co.welbevik.callbackspike.MainActivity;

public final class SendClickHandler implements View.OnClickListener {
    /**
     * Result codes for a single tap. Only SEND_SENT reaches the success path; every other value
     * ends in a toast and the claim release at the bottom of onClick.
     */
    private static final int SEND_SENT = 1;
    private static final int SEND_DISABLED = 2;
    private static final int SEND_CONSENT_NEEDED = 3;
    private static final int SEND_PERMISSION_NEEDED = 4;
    private static final int SEND_NO_BASE_SIM = 5;
    private static final int SEND_UNSUPPORTED = 6;
    private static final int SEND_BLOCKED = 7;
    private static final int SEND_EXCEPTION = 8;

    public final MainActivity activity;
    public final PendingCallStore store;
    public final String callbackId;
    public final String phoneNumber;
    /**
     * Must equal the stored outcome for the call, or the tap is refused as stale; it also picks
     * the notification title, with 1, 2 and any other value each getting their own.
     */
    public final int attempt;
    public final AlertDialog dialog;
    public final CallbackDraft draft;
    /**
     * Optional second message. It is trimmed before use, an empty result means only the main draft
     * is sent, and more than 4096 characters fails without sending anything.
     */
    public final String extraText;

    public SendClickHandler(
            MainActivity activity,
            PendingCallStore store,
            String callbackId,
            String phoneNumber,
            int attempt,
            AlertDialog dialog,
            CallbackDraft draft,
            String extraText
    ) {
        this.activity = activity;
        this.store = store;
        this.callbackId = callbackId;
        this.phoneNumber = phoneNumber;
        this.attempt = attempt;
        this.dialog = dialog;
        this.draft = draft;
        this.extraText = extraText;
    }

    @Override
    public final void onClick(View view) {
        // Refuses a dialog whose call changed after it opened: both the stored number and the
        // stored outcome must still equal the values captured in this handler. Nothing has been
        // claimed yet, so nothing needs releasing on this return.
        String storedPhoneNumber = store.getCompletedNumber(callbackId);
        int storedAttempt = store.getOutcome(callbackId);
        if (!phoneNumber.equals(storedPhoneNumber) || attempt != storedAttempt) {
            Toast.makeText(activity, "통화 정보가 만료되어 발송하지 않았습니다.", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }
        // Checked before claiming, so a tap without SMS permission leaves no claim behind; the
        // eligibility chain below repeats the check.
        if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "문자 발송 권한을 허용한 뒤 다시 확인해 주세요.", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            activity.showPrivacyNotice();
            return;
        }
        // A null callbackId can never be claimed, so such a tap always ends at the toast below.
        boolean claimed = false;
        if (callbackId != null) {
            // The read, check and write of the claim timestamp all happen inside the shared lock,
            // so two taps in this process cannot both see no claim and both take it. Expired
            // records are pruned first so they cannot be claimed.
            synchronized (PendingCallStore.LOCK) {
                store.pruneExpired();
                CallRecord record = store.loadRecord(callbackId);
                // Only a completed call with a nonzero outcome can be claimed.
                if (record != null && record.completed && record.outcome != 0) {
                    // now is also the value stored as the new claim. Example: with a claim written
                    // at T and a stale window of W, a tap at T + W - 1 is refused and a tap at T +
                    // W takes over.
                    long now = System.currentTimeMillis();
                    long claimedAt = store.prefs.getLong(PendingCallStore.recordKey(callbackId, ".send_claimed_at"), 0L);
                    // A missing, future-dated or timed-out claim may be taken over.
                    if (claimedAt <= 0L || now < claimedAt || now - claimedAt >= PendingCallStore.RECORD_STALE_MILLIS) {
                        // commit() writes synchronously and returns false when persisting fails,
                        // and in that case the tap counts as unclaimed.
                        claimed = store.prefs.edit()
                                .putLong(PendingCallStore.recordKey(callbackId, ".send_claimed_at"), now)
                                .commit();
                    }
                }
            }
        }
        // Also reached when the record is missing, not completed or has a zero outcome; the
        // existing claim is left untouched.
        if (!claimed) {
            Toast.makeText(activity, "이미 발송 처리 중인 문자입니다.", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }
        // Null extra text is treated like empty text, so mainOnly covers both cases.
        String outgoingExtraText = extraText == null ? "" : extraText.trim();
        int result;
        // Extra text that is too long fails before any eligibility check or send, and the claim is
        // still released at the end.
        if (outgoingExtraText.length() > 4096) {
            result = SEND_EXCEPTION;
        } else {
            boolean mainOnly = outgoingExtraText.isEmpty();
            // The (byte) 0 store is used only for the main-queued checkpoints; the (byte) 1 store
            // below receives archive entries and failures and serves the history lookup.
            CallbackMessageStore messages = new CallbackMessageStore(activity, (byte) 0);
            // SEND_EXCEPTION here marks that every precondition passed.
            result = !draft.enabled
                    ? SEND_DISABLED
                    : DispatchEligibility.isPhoneBlocked(activity, phoneNumber)
                            ? SEND_BLOCKED
                            : !ConsentStore.isGranted(activity)
                            ? SEND_CONSENT_NEEDED
                            : activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                                    ? SEND_PERMISSION_NEEDED
                                    : !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)
                                            ? SEND_UNSUPPORTED
                                            : SEND_EXCEPTION;
            if (result == SEND_EXCEPTION) {
                // resolved tells a lookup that returned apart from one that threw, so sending
                // starts only after a successful lookup. A SecurityException maps to the
                // permission prompt and the other two exceptions to the generic failure.
                SubscriptionHolder subscription = null;
                boolean resolved = false;
                try {
                    subscription = DispatchEligibility.resolveSubscription(activity);
                    resolved = true;
                } catch (SecurityException error) {
                    result = SEND_PERMISSION_NEEDED;
                } catch (IllegalStateException | UnsupportedOperationException error) {
                    result = SEND_EXCEPTION;
                }
                if (resolved) {
                    // A null manager from the resolved subscription means there is no default SMS
                    // SIM, which is reported as SEND_NO_BASE_SIM.
                    SmsManager smsManager = (SmsManager) subscription.manager;
                    if (smsManager == null) {
                        result = SEND_NO_BASE_SIM;
                    } else if (draft.imageCount() > 0) {
                        // The main message is sent when it is the only one, or when no earlier tap
                        // has marked it queued; otherwise a retry skips straight to the extra
                        // text, so the main message is not sent twice.
                        if (mainOnly || !messages.isMainQueued(callbackId)) {
                            CallbackMessageStore archive = new CallbackMessageStore(activity, (byte) 1);
                            try {
                                // The archive entry is written before sending with a part count of
                                // 1, and markDispatched or recordFailure follows depending on how
                                // the send ends.
                                archive.recordDispatch(
                                        callbackId,
                                        draft.action,
                                        "MMS",
                                        phoneNumber,
                                        draft.title,
                                        1,
                                        System.currentTimeMillis()
                                );
                            } catch (RuntimeException error) {
                                // Archiving is best effort and does not block the send.
                            }
                            try {
                                MessageSender.send(
                                        activity,
                                        phoneNumber,
                                        draft,
                                        draft.body,
                                        callbackId,
                                        (SmsManager) subscription.manager
                                );
                                // Reached only if the send returned without throwing; the log gets
                                // the title and body joined by a newline.
                                DispatchEligibility.markDispatched(archive, callbackId);
                                DispatchEligibility.logOutgoing(
                                        activity,
                                        callbackId,
                                        phoneNumber,
                                        draft.title + "\n" + draft.body,
                                        "MMS",
                                        draft.action
                                );
                                // The checkpoint is written before the extra text is sent, so if
                                // that second send fails, the next tap finds the main MMS queued
                                // and sends only the extra text.
                                if (!mainOnly) {
                                    messages.markCheckpoint(callbackId, ".main_queued");
                                    result = DispatchEligibility.sendDraft(activity, phoneNumber, draft, callbackId, outgoingExtraText, subscription, messages);
                                } else {
                                    result = SEND_SENT;
                                }
                            } catch (SecurityException error) {
                                DispatchEligibility.recordFailure(archive, callbackId, "SECURITY_EXCEPTION");
                                result = SEND_PERMISSION_NEEDED;
                            } catch (IllegalArgumentException error) {
                                DispatchEligibility.recordFailure(archive, callbackId, "ILLEGAL_ARGUMENT");
                                result = SEND_EXCEPTION;
                            } catch (IllegalStateException error) {
                                DispatchEligibility.recordFailure(archive, callbackId, "ILLEGAL_STATE");
                                result = SEND_EXCEPTION;
                            } catch (UnsupportedOperationException error) {
                                DispatchEligibility.recordFailure(archive, callbackId, "OPERATION_UNSUPPORTED");
                                result = SEND_EXCEPTION;
                            } catch (IOException error) {
                                DispatchEligibility.recordFailure(
                                        archive,
                                        callbackId,
                                        "MMS_PDU_IO_ERROR"
                                );
                                result = SEND_EXCEPTION;
                            }
                        } else {
                            // An earlier tap already queued the main MMS, so only the extra text
                            // is sent now.
                            result = DispatchEligibility.sendDraft(activity, phoneNumber, draft, callbackId, outgoingExtraText, subscription, messages);
                        }
                    } else {
                        try {
                            if (mainOnly || !messages.isMainQueued(callbackId)) {
                                // Title and body form a single text that divideMessage splits into
                                // carrier-sized parts. Three parts give an LMS archive entry with
                                // partCount 3, while a single part is archived as SMS.
                                String text = draft.title + "\n" + draft.body;
                                ArrayList<String> parts = smsManager.divideMessage(text);
                                int partCount = parts.size();
                                String dispatchKind = partCount == 1 ? "SMS" : "LMS";
                                CallbackMessageStore archive = new CallbackMessageStore(activity, (byte) 1);
                                try {
                                    archive.recordDispatch(
                                            callbackId,
                                            draft.action,
                                            dispatchKind,
                                            phoneNumber,
                                            draft.title,
                                            partCount,
                                            System.currentTimeMillis()
                                    );
                                } catch (RuntimeException error) {
                                    // Archiving is best effort and does not block the send.
                                }
                                // Both lists are built from the same callbackId, action, kind and
                                // part count, and they differ only in the action string for sent
                                // versus delivered reports.
                                ArrayList<PendingIntent> sentIntents = DispatchEligibility.createPendingIntents(
                                        activity,
                                        callbackId,
                                        draft.action,
                                        dispatchKind,
                                        partCount,
                                        "kr.co.welbevik.callbackspike.SMS_SENT"
                                );
                                ArrayList<PendingIntent> deliveredIntents = DispatchEligibility.createPendingIntents(
                                        activity,
                                        callbackId,
                                        draft.action,
                                        dispatchKind,
                                        partCount,
                                        "kr.co.welbevik.callbackspike.SMS_DELIVERED"
                                );
                                // A single part uses the plain send with the first intent of each
                                // list; longer texts pass the whole lists to the multipart send.
                                if (parts.size() == 1) {
                                    smsManager.sendTextMessage(
                                            phoneNumber,
                                            null,
                                            text,
                                            sentIntents.get(0),
                                            deliveredIntents.get(0)
                                    );
                                } else {
                                    smsManager.sendMultipartTextMessage(
                                            phoneNumber,
                                            null,
                                            parts,
                                            sentIntents,
                                            deliveredIntents
                                    );
                                }
                                DispatchEligibility.markDispatched(archive, callbackId);
                                DispatchEligibility.logOutgoing(activity, callbackId, phoneNumber, text, dispatchKind, draft.action);
                                // As in the MMS path, the checkpoint comes before the extra-text
                                // send, so a retry does not resend the main text.
                                if (!mainOnly) {
                                    messages.markCheckpoint(callbackId, ".main_queued");
                                }
                            }
                            // When the main text was skipped because it was already queued, the
                            // extra text is still sent here.
                            if (mainOnly) {
                                result = SEND_SENT;
                            } else {
                                result = DispatchEligibility.sendDraft(activity, phoneNumber, draft, callbackId, outgoingExtraText, subscription, messages);
                            }
                        } catch (SecurityException error) {
                            DispatchEligibility.recordFailure(new CallbackMessageStore(activity, (byte) 1), callbackId, "SECURITY_EXCEPTION");
                            result = SEND_PERMISSION_NEEDED;
                        } catch (IllegalArgumentException error) {
                            DispatchEligibility.recordFailure(new CallbackMessageStore(activity, (byte) 1), callbackId, "ILLEGAL_ARGUMENT");
                            result = SEND_EXCEPTION;
                        } catch (IllegalStateException error) {
                            DispatchEligibility.recordFailure(new CallbackMessageStore(activity, (byte) 1), callbackId, "ILLEGAL_STATE");
                            result = SEND_EXCEPTION;
                        } catch (UnsupportedOperationException error) {
                            DispatchEligibility.recordFailure(new CallbackMessageStore(activity, (byte) 1), callbackId, "OPERATION_UNSUPPORTED");
                            result = SEND_EXCEPTION;
                        }
                    }
                }
            }
        }

        // On success the call's record and checkpoints are cleared, so later taps for this call
        // find no record to claim.
        if (result == SEND_SENT) {
            try {
                // History stores the send time under a key made from the phone number and the
                // draft action. An invalid time or a failed commit throws and is swallowed below,
                // so the send still counts as done.
                SharedPreferences history = activity.getSharedPreferences("callback_dispatch_history_v1", Context.MODE_PRIVATE);
                String label = draft.action;
                long offeredAt = System.currentTimeMillis();
                if (offeredAt <= 0L) {
                    throw new IllegalArgumentException("Offer time must be positive.");
                }
                if (!history.edit().putLong(DispatchEligibility.historyKey(phoneNumber, label), offeredAt).commit()) {
                    throw new IllegalStateException("Callback history was not persisted.");
                }
            } catch (RuntimeException unavailable) {
                // Recording the offer history is best effort.
            }
            store.removeRecord(callbackId);
            new CallbackMessageStore(activity, (byte) 0).clearDispatchCheckpoints(callbackId);
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so no check is needed
            // below that. Without it, only the success toast shows.
            if (Build.VERSION.SDK_INT < 33
                    || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                NotificationManager manager =
                        activity.getSystemService(NotificationManager.class);
                if (manager != null) {
                    // Creating an existing channel again only updates its name and description, so
                    // this runs on every successful send.
                    NotificationChannel channel = new NotificationChannel(
                            "callback-draft",
                            "통화 후 문자 발송",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    channel.setDescription("통화 후 문자 확인 요청과 발송 결과를 알립니다.");
                    manager.createNotificationChannel(channel);
                    // The delivery kind shown comes from the archived history entry with this
                    // callbackId, read under the history lock. If no entry matches or the lookup
                    // fails, a generic word for message is used instead.
                    CallbackHistoryEntry selected = null;
                    try {
                        CallbackMessageStore lookupStore =
                                new CallbackMessageStore(activity, (byte) 1);
                        synchronized (CallbackMessageStore.historyLock) {
                            ArrayList<CallbackHistoryEntry> entries =
                                    lookupStore.loadHistory();
                            for (CallbackHistoryEntry candidate : entries) {
                                if (candidate.id.equals(callbackId)) {
                                    selected = candidate;
                                    break;
                                }
                            }
                        }
                    } catch (RuntimeException ignored) {
                        // Keep a neutral notification when history lookup is unavailable.
                    }
                    String notificationDeliveryLabel =
                            selected == null ? "문자" : selected.kind;
                    String title;
                    String body;
                    if (attempt == 1) {
                        title = "받지 못한 전화가 있습니다";
                    } else if (attempt == 2) {
                        title = "수신 통화가 끝났습니다";
                    } else {
                        title = "발신 통화가 끝났습니다";
                    }
                    body = notificationDeliveryLabel
                            + " 발송을 통신사에 요청했습니다. 눌러서 내역을 확인하세요.";
                    Intent intent = new Intent(activity, MainActivity.class)
                            .setAction("kr.co.welbevik.callbackspike.action.OPEN_CALLBACK_HISTORY")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Using callbackId.hashCode() as the request code keeps the PendingIntents of
                    // different calls apart, and FLAG_UPDATE_CURRENT refreshes one reused for the
                    // same call. From API 31 a PendingIntent must state its mutability, which
                    // FLAG_IMMUTABLE does.
                    PendingIntent open = PendingIntent.getActivity(
                            activity,
                            callbackId.hashCode(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    // The main notification is VISIBILITY_PRIVATE, so this public version with
                    // neutral text is what a secure lock screen shows.
                    Notification privateVersion = new Notification.Builder(
                            activity,
                            "callback-draft"
                    )
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle("누리 콜백 알림")
                            .setContentText("문자 발송을 요청했습니다.")
                            .build();
                    Notification notification = new Notification.Builder(activity, "callback-draft")
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setCategory(Notification.CATEGORY_STATUS)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(privateVersion)
                            .build();
                    // Because the id is fixed, each success replaces the previous notification
                    // instead of stacking a new one.
                    manager.notify(4101, notification);
                }
            }
            // The toast names the guide only when its trimmed text was sent.
            Toast.makeText(activity, outgoingExtraText.isEmpty() ? "확인한 문자의 발송을 통신사에 요청했습니다." : "콜백 문자와 누리메신저 접속 안내 문자의 발송을 통신사에 요청했습니다.", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }
        // On every failure the dialog stays open, so the user can tap again. Consent and
        // permission failures also reopen the privacy notice, and every code without its own
        // branch, such as SEND_DISABLED, SEND_UNSUPPORTED and SEND_EXCEPTION, gets the generic
        // failure toast.
        if (result == SEND_CONSENT_NEEDED) {
            Toast.makeText(activity, "콜백 문자 기능 안내를 확인하고 동의해 주세요.", Toast.LENGTH_LONG).show();
            activity.showPrivacyNotice();
        } else if (result == SEND_PERMISSION_NEEDED) {
            Toast.makeText(activity, "문자 발송 권한을 허용해 주세요.", Toast.LENGTH_LONG).show();
            activity.showPrivacyNotice();
        } else if (result == SEND_NO_BASE_SIM) {
            Toast.makeText(activity, "Android 설정에서 기본 문자 SIM을 먼저 선택해 주세요.", Toast.LENGTH_LONG).show();
        } else if (result == SEND_BLOCKED) {
            Toast.makeText(activity, "문자전송 금지 번호라서 발송하지 않았습니다.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "문자를 발송하지 못했습니다. 발송 내역과 설정을 확인해 주세요.", Toast.LENGTH_LONG).show();
        }
        // Removing the claim timestamp under the same lock lets the next tap claim at once instead
        // of waiting out the stale window.
        if (callbackId != null) {
            synchronized (PendingCallStore.LOCK) {
                store.prefs.edit().remove(PendingCallStore.recordKey(callbackId, ".send_claimed_at")).commit();
            }
        }
    }
}
