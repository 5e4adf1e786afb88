/*
 * Handles clicks for three dialogs from one listener, chosen by the action byte: sending a
 * reviewed SMS draft, adding a blocked phone number, and opening an attachment of the open
 * conversation. The SMS path checks, in order, a sending flag, permission, draft validity, the
 * block list, the telephony feature and the subscription. It then records the dispatch in
 * CallbackMessageStore, sends one or several parts with sent and delivered PendingIntents, and
 * maps each outcome it catches to a numeric result that picks a toast. The attachment path shows a
 * progress dialog and builds a GET through ApiClient.newGetRequest. It keeps only the newest
 * request by comparing a counter on the controller.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kr.co.welbevik.callbackspike.MainActivity;

public final class MessageActionListener implements View.OnClickListener {
    // 0 sends an SMS draft, 1 adds a blocked number, anything else opens an attachment.
    public final byte action;
    public final MainActivity activity;
    public final Object extra;
    public final Object payload;
    public final Object dialog;

    /**
     * Wires the block-number dialog with action fixed at 1: phoneInput goes to payload, noteInput
     * to extra and the dialog to dialog.
     */
    public MessageActionListener(AlertDialog alertDialog, EditText phoneInput, EditText noteInput, MainActivity mainActivity) {
        this.action = 1;
        this.activity = mainActivity;
        this.payload = phoneInput;
        this.extra = noteInput;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each path of case 0 ends in break or return, and case 1 always returns, so no case falls
        // through into the next.
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                SmsDraft smsDraft = (SmsDraft) this.payload;
                Dialog dialog = (AlertDialog) this.dialog;
                Button button = (Button) this.extra;
                // sending guards against a second tap. It is set before work starts, cleared only
                // on failure, and left set after success while the dialog closes.
                boolean alreadySending = smsDraft.sending;
                ConversationTarget conversationTarget = smsDraft.target;
                if (alreadySending) {
                    Toast.makeText(mainActivity, "\uc774\ubbf8 \ubc1c\uc1a1 \ucc98\ub9ac \uc911\uc778 \ubb38\uc790\uc785\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                    break;
                } else if (mainActivity.checkSelfPermission("android.permission.SEND_SMS") != 0) {
                    mainActivity.pendingSmsDraft = smsDraft;
                    dialog.dismiss();
                    mainActivity.requestPermissions(new String[]{"android.permission.SEND_SMS"}, 1003);
                    break;
                } else {
                    // The flag and the disabled button together keep this dialog from starting a
                    // second send while this one runs.
                    smsDraft.sending = true;
                    button.setEnabled(false);
                    String phone = conversationTarget.phone;
                    String text = smsDraft.text;
                    String draftId = smsDraft.id;
                    // 1 sent, 4 permission problem, 5 no SMS subscription, 6 no messaging feature,
                    // 7 blocked number, 8 any other failure.
                    int result;
                    boolean valid;
                    try {
                        // A text that Strings.canResolve rejects with "seller" goes down the same
                        // IllegalArgumentException path as a bad id.
                        if (!Strings.canResolve("seller", text)) {
                            throw new IllegalArgumentException("A seller text message is required.");
                        }
                        // A malformed id makes UUID.fromString throw IllegalArgumentException. It
                        // lands in the same catch as a blank text, so both end as result 8.
                        UUID.fromString(draftId);
                        valid = true;
                    } catch (IllegalArgumentException unused) {
                        valid = false;
                    }
                    if (!valid) {
                        result = 8;
                    } else {
                        // Read-only copy of three empty placeholders; the result is not used.
                        ArrayList arrayList = new ArrayList(3);
                        for (int i = 0; i < 3; i++) {
                            Object obj = new Object[]{"", "", ""}[i];
                            Objects.requireNonNull(obj);
                            arrayList.add(obj);
                        }
                        List unmodifiableList = Collections.unmodifiableList(arrayList);
                        Collections.unmodifiableList(new ArrayList(unmodifiableList));
                        // The order decides which code wins: a blocked number reports 7 even when
                        // permission is also missing, and permission is checked again before the
                        // telephony feature.
                        if (DispatchEligibility.isPhoneBlocked(mainActivity, phone)) {
                            result = 7;
                        } else if (mainActivity.checkSelfPermission("android.permission.SEND_SMS") != 0) {
                            result = 4;
                        } else if (!mainActivity.getPackageManager().hasSystemFeature("android.hardware.telephony.messaging")) {
                            result = 6;
                        } else {
                            SubscriptionHolder subscription = null;
                            try {
                                // Result 0 only marks that the subscription resolved. Every later
                                // path overwrites it, so it never reaches the toast chain.
                                subscription = DispatchEligibility.resolveSubscription(mainActivity);
                                result = 0;
                            } catch (SecurityException unused) {
                                result = 4;
                            } catch (IllegalStateException | UnsupportedOperationException unused) {
                                result = 8;
                            }
                            if (result == 0) {
                                SmsManager smsManager = (SmsManager) subscription.manager;
                                // A resolved subscription without an SmsManager is reported as 5,
                                // separately from a resolve failure.
                                if (smsManager == null) {
                                    result = 5;
                                } else {
                                    CallbackMessageStore callbackMessageStore = new CallbackMessageStore(mainActivity, (byte) 1);
                                    try {
                                        // divideMessage splits the text into parts. One part is
                                        // labelled SMS and more than one LMS, and the part count
                                        // is passed to both createPendingIntents calls. A text
                                        // that splits into 3 parts goes out through
                                        // sendMultipartTextMessage with the divided list.
                                        ArrayList<String> divideMessage = smsManager.divideMessage(text);
                                        int size = divideMessage.size();
                                        String messageType = size == 1 ? "SMS" : "LMS";
                                        try {
                                            // The dispatch row is written before any send call. A
                                            // RuntimeException while writing it is ignored and
                                            // sending continues.
                                            callbackMessageStore.recordDispatch(draftId, "messenger_forward", messageType, phone, "\uba54\uc2e0\uc800 \ub0b4\uc6a9 \uc804\ub2ec", size, System.currentTimeMillis());
                                        } catch (RuntimeException unused) {
                                        }
                                        ArrayList sentIntents = DispatchEligibility.createPendingIntents(mainActivity, draftId, "messenger_forward", messageType, size, "kr.co.welbevik.callbackspike.SMS_SENT");
                                        ArrayList deliveredIntents = DispatchEligibility.createPendingIntents(mainActivity, draftId, "messenger_forward", messageType, size, "kr.co.welbevik.callbackspike.SMS_DELIVERED");
                                        SmsManager sendingManager = (SmsManager) subscription.manager;
                                        if (size == 1) {
                                            // A single part uses the first intent of each list.
                                            sendingManager.sendTextMessage(phone, null, text, (PendingIntent) sentIntents.get(0), (PendingIntent) deliveredIntents.get(0));
                                        } else {
                                            sendingManager.sendMultipartTextMessage(phone, null, divideMessage, sentIntents, deliveredIntents);
                                        }
                                        // Reached only when the send call returned without
                                        // throwing; markDispatched and logOutgoing then run and
                                        // result becomes 1. A caught exception type thrown by
                                        // these calls or by createPendingIntents lands in the same
                                        // catches as a send error.
                                        DispatchEligibility.markDispatched(callbackMessageStore, draftId);
                                        DispatchEligibility.logOutgoing(mainActivity, draftId, phone, text, messageType, "messenger_forward");
                                        result = 1;
                                    } catch (SecurityException unused) {
                                        DispatchEligibility.recordFailure(callbackMessageStore, draftId, "SECURITY_EXCEPTION");
                                        result = 4;
                                    } catch (IllegalArgumentException unused) {
                                        DispatchEligibility.recordFailure(callbackMessageStore, draftId, "ILLEGAL_ARGUMENT");
                                        result = 8;
                                    } catch (IllegalStateException | UnsupportedOperationException unused) {
                                        DispatchEligibility.recordFailure(callbackMessageStore, draftId, "SEND_FAILED");
                                        result = 8;
                                    }
                                }
                            }
                        }
                    }
                    // Success leaves sending true and the button disabled and closes the dialog,
                    // so this dialog offers no second send.
                    if (result == 1) {
                        ConversationSummary conversation = mainActivity.selectedThread;
                        // Compose text and history are refreshed only when the open SMS thread
                        // is the one just sent to. After reloadHistory the selection is looked up
                        // again by id so it points at the reloaded object; it is kept as is when
                        // the lookup finds nothing.
                        if (conversation != null && conversation.phone().equals(conversationTarget.phone)) {
                            mainActivity.composeText = "";
                            mainActivity.reloadHistory();
                            ConversationSummary findConversation = mainActivity.findThread(conversation.threadId());
                            if (findConversation != null) {
                                mainActivity.selectedThread = findConversation;
                            }
                        }
                        Toast.makeText(mainActivity, "\ud655\uc778\ud55c \ub0b4\uc6a9\uc744 \ud1b5\uc2e0\uc0ac\uc5d0 \ubc1c\uc1a1 \uc694\uccad\ud588\uc2b5\ub2c8\ub2e4. \ubc1c\uc1a1 \uacb0\uacfc\ub294 \uc54c\ub9bc\uacfc \ubb38\uc790 \ubc1c\uc1a1 \ub0b4\uc5ed\uc5d0\uc11c \ud655\uc778\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        return;
                    }
                    // Every non-success result re-arms the draft and the button so the user can
                    // retry from the same dialog.
                    smsDraft.sending = false;
                    button.setEnabled(true);
                    // Codes 4, 5, 6 and 7 get their own toast; 8 and any other value share the
                    // last one.
                    if (result == 4) {
                        Toast.makeText(mainActivity, "\ubb38\uc790 \ubc1c\uc1a1 \uad8c\ud55c\uc744 \ub2e4\uc2dc \ud655\uc778\ud574 \uc8fc\uc138\uc694.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (result == 5) {
                        Toast.makeText(mainActivity, "Android \uc124\uc815\uc5d0\uc11c \uae30\ubcf8 \ubb38\uc790 SIM\uc744 \uba3c\uc800 \uc120\ud0dd\ud574 \uc8fc\uc138\uc694.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (result == 6) {
                        Toast.makeText(mainActivity, "\uc774 \uae30\uae30\uc5d0\uc11c\ub294 \uc774\ub3d9\ud1b5\uc2e0 \ubb38\uc790 \ubc1c\uc1a1\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (result == 7) {
                        Toast.makeText(mainActivity, "\ubb38\uc790\uc804\uc1a1 \uae08\uc9c0 \ubc88\ud638\ub77c\uc11c \ubc1c\uc1a1\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Toast.makeText(mainActivity, "\ubb38\uc790\ub97c \ubc1c\uc1a1\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ubc88\ud638\uc640 \ubb38\uc790 \uc124\uc815\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                EditText phoneInput = (EditText) this.payload;
                EditText noteInput = (EditText) this.extra;
                Dialog dialog = (AlertDialog) this.dialog;
                try {
                    // blockPhone receives the raw text of both fields. An IllegalArgumentException
                    // is shown as an error on the phone field, and any other RuntimeException
                    // shows a toast; both keep the dialog open. The narrower catch must stay
                    // first. On success the dialog closes and tab 1 is selected.
                    new CallbackMessageStore(mainActivity, (byte) 3).blockPhone(phoneInput.getText().toString(), noteInput.getText().toString());
                    dialog.dismiss();
                    Toast.makeText(mainActivity, "\ubb38\uc790\uc804\uc1a1 \uae08\uc9c0 \ubc88\ud638\ub97c \ucd94\uac00\ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                    mainActivity.switchTab(1);
                    return;
                } catch (IllegalArgumentException unused) {
                    phoneInput.setError("\ud734\ub300\uc804\ud654\ubc88\ud638\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.");
                    return;
                } catch (RuntimeException unused) {
                    Toast.makeText(mainActivity, "\uae08\uc9c0 \ubc88\ud638\ub97c \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            default: {
                MainActivity mainActivity = this.activity;
                Conversation conversation = (Conversation) this.payload;
                Message message = (Message) this.dialog;
                Attachment attachment = (Attachment) this.extra;
                ChatManager controller = mainActivity.conversationController;
                // The click is acted on only if its conversation is the one the controller has
                // open; a dialog for another conversation ends in showError below.
                if (conversation != null && conversation.id.equals(controller.conversationId)) {
                    String messageId = message.id;
                    String partId = attachment.id;
                    // The attachment must belong to a message of the open conversation.
                    boolean found = false;
                    // The labelled break leaves both loops at the first attachment with a matching
                    // id inside the message with the same id; matching attachment ids under other
                    // messages do not count.
                    Iterator it = conversation.messages.iterator();
                    search:
                    while (it.hasNext()) {
                        Message candidate = (Message) it.next();
                        if (candidate.id.equals(messageId)) {
                            Iterator parts = candidate.attachments.iterator();
                            while (parts.hasNext()) {
                                if (((Attachment) parts.next()).id.equals(partId)) {
                                    found = true;
                                    break search;
                                }
                            }
                        }
                    }
                    if (found) {
                        // Pending work is cancelled and the counter bumped, so requestNumber
                        // identifies this request. With the counter at 4 this request becomes 5,
                        // and a later click that raises it to 6 makes this one stale.
                        controller.cancelPending();
                        int requestNumber = controller.attachmentCounter + 1;
                        controller.attachmentCounter = requestNumber;
                        MainActivity host = controller.activity;
                        // Closes whatever dialog is showing before the progress dialog built below
                        // is put up.
                        host.dismissActiveDialog(false);
                        LinearLayout linearLayout = new LinearLayout(host);
                        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                        linearLayout.setPadding(host.dp(24), host.dp(18), host.dp(24), host.dp(18));
                        linearLayout.addView(new ProgressBar(host), new LinearLayout.LayoutParams(host.dp(34), host.dp(34)));
                        // The progress text differs for video and other attachment types; sizes go
                        // through host.dp so padding and the spinner follow screen density.
                        TextView textView = host.createTextView("video".equals(attachment.type)
                                ? "\uc7ac\uc0dd \uad8c\ud55c\uacfc \uad6c\uac04 \uc2a4\ud2b8\ub9ac\ubc0d\uc744 \ud655\uc778\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4."
                                : "\uc571 \uc804\uc6a9 \uacf5\uac04\uc5d0\uc11c \uc0ac\uc9c4\uc744 \uc548\uc804\ud558\uac8c \uc900\ube44\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4.",
                                13.0f, ThemeColors.primaryTextColor, false);
                        textView.setPadding(host.dp(14), 0, 0, 0);
                        linearLayout.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        // The negative button has no listener, so tapping it only dismisses the
                        // dialog; outside touches do not close it.
                        AlertDialog create = new AlertDialog.Builder(host).setTitle("\ucca8\ubd80 \uc900\ube44 \uc911").setView(linearLayout).setNegativeButton("\ucde8\uc18c", null).create();
                        create.setCanceledOnTouchOutside(false);
                        host.showDialogWindow(create);
                        boolean isVideo = "video".equals(attachment.type);
                        // Failures found here are delivered through responseForwarder.onResponse
                        // rather than thrown: status 0 marks a local rejection and 401 a null
                        // request.
                        ResponseForwarder responseForwarder = new ResponseForwarder(controller, isVideo, requestNumber, conversation, message, attachment);
                        ApiClient apiClient = controller.api;
                        String conversationId = conversation.id;
                        String targetMessageId = message.id;
                        RealCall call = null;
                        prepare:
                        {
                            String token;
                            String type;
                            String key;
                            try {
                                String attachmentId = attachment.id;
                                token = attachment.contentType;
                                type = attachment.type;
                                // An IllegalArgumentException from buildKey reports the request as
                                // invalid and jumps past the network code with call still null.
                                key = StringFunctions.buildKey(conversationId, targetMessageId, attachmentId);
                            } catch (IllegalArgumentException unused) {
                                responseForwarder.onResponse(new HttpResponse(0, "attachment_request_invalid"));
                                break prepare;
                            }
                            // The expected type is derived again from isVideo, so only "video" or
                            // "image" pass. An "audio" attachment gives isVideo false, expects
                            // "image" and is rejected. MediaRules.isValid must also accept the
                            // type, contentType and url.
                            if ((isVideo ? "video" : "image").equals(type) && MediaRules.isValid(type, token, attachment.url)) {
                                SmsState newGetRequest = apiClient.newGetRequest(key, token);
                                // A null from newGetRequest is answered locally as 401 without any
                                // network call.
                                if (newGetRequest == null) {
                                    responseForwarder.onResponse(new HttpResponse(401, "unauthenticated"));
                                } else {
                                    RequestBuilder requestBuilder = (RequestBuilder) newGetRequest.tertiary;
                                    requestBuilder.method("GET", null);
                                    if (isVideo) {
                                        // Only the first byte is needed to check playback access.
                                        requestBuilder.header("Range", "bytes=0-0");
                                    }
                                    Transport httpClient = apiClient.httpClient;
                                    Request request = new Request(requestBuilder);
                                    // The call is enqueued with a SmsConversationStore callback
                                    // that wraps apiClient and responseForwarder.
                                    call = new RealCall(httpClient, request, false);
                                    call.enqueue(new SmsConversationStore(apiClient, responseForwarder, (byte) 3));
                                }
                            } else {
                                responseForwarder.onResponse(new HttpResponse(0, "attachment_request_invalid"));
                            }
                        }
                        // A newer request may have started meanwhile; only the latest one is kept.
                        if (requestNumber == controller.attachmentCounter) {
                            // On the rejection paths call is null, so activeDownload is cleared
                            // for the current request number.
                            controller.activeDownload = call;
                            return;
                        }
                        if (call != null) {
                            // A request that is already stale is cancelled right away instead of
                            // being stored.
                            call.cancel();
                        }
                        return;
                    }
                }
                // Reached when the conversation is null, is not the open one, or does not contain
                // the message and attachment pair.
                controller.activity.showError("\uc774 \ub300\ud654\uc758 \ucca8\ubd80\uc778\uc9c0 \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                return;
            }
        }
    }

    /**
     * General constructor. Note the argument order: obj2 goes to dialog and obj3 to extra. Action
     * 0 needs an SmsDraft, an AlertDialog and a Button; the default branch needs a Conversation, a
     * Message and an Attachment.
     */
    public MessageActionListener(MainActivity mainActivity, Object obj, Object obj2, Object obj3, byte b) {
        this.action = b;
        this.activity = mainActivity;
        this.payload = obj;
        this.dialog = obj2;
        this.extra = obj3;
    }
}
