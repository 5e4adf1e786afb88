/*
 * Joins the parts of a received SMS into one body and records it with the sender's address as an
 * incoming message in SmsConversationStore. Null parts are skipped, the latest part timestamp is
 * kept, and store failures are ignored.
 */
package kr.co.welbevik.callbackspike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import unnamed.SmsConversationStore;

public final class SmsReceivedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        // The sender is read from the first non-null part only.
        String address = null;
        StringBuilder body = new StringBuilder();
        long sentAt = 0L;
        for (SmsMessage message : messages) {
            if (message == null) {
                continue;
            }
            if (address == null) address = message.getDisplayOriginatingAddress();
            if (message.getDisplayMessageBody() != null) {
                body.append(message.getDisplayMessageBody());
            }
            // The latest part timestamp wins, so parts stamped 1000 and 1200 store 1200.
            sentAt = Math.max(sentAt, message.getTimestampMillis());
        }
        // Nothing is stored when no part yields an address or every body is null or empty.
        if (address == null || body.length() == 0) {
            return;
        }
        try {
            new SmsConversationStore(context).addIncomingMessage(address, body.toString(), sentAt);
        } catch (RuntimeException ignored) {
        }
    }
}
