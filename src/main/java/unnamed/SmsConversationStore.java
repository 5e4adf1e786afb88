/*
 * Keeps a per-phone SMS history inside private SharedPreferences, encrypted with an Android
 * Keystore AES-GCM key, and also serves as a network callback whose role is picked by the kind
 * byte. In the store role, each mutator loads and decrypts the whole history and changes it.
 * saveHistory then drops messages older than 90 days, keeps the newest 1000, re-encrypts and
 * commits, and a broadcast limited to this package follows. listThreads builds per-phone summaries
 * from the same decrypted state. In the callback roles, source and target are cast to whatever
 * objects the kind implies: onSuccess and onFailure repost results to a ChatManager main handler.
 * handleFailure and handleResponse forward API results, download and check image or video
 * attachments, or finish a WebSocket upgrade by negotiating permessage-deflate and then reading
 * frames.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsConversationStore implements ApiCallback {
    /**
     * Retention window for saveHistory: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms, which exceeds
     * the int range, hence the long literals. Each save drops messages created before now minus
     * this.
     */
    private static final long NINETY_DAYS_MILLIS = 90L * 24L * 60L * 60L * 1000L;
    /**
     * Cap applied after age pruning and sorting, so the 1000 messages with the latest createdAt
     * survive.
     */
    private static final int MAX_MESSAGES = 1000;
    /**
     * Preferences file holding the ciphertext and nonce entries; loadHistory clears this whole
     * file when decryption or parsing fails.
     */
    private static final String PREFERENCE_NAME = "sms_conversations_v1";
    /**
     * Keystore alias of the history key; if this alias changes, a new key is generated, old
     * ciphertext no longer decrypts, and loadHistory wipes the stored history.
     */
    private static final String ENCRYPTION_KEY_ALIAS = "somssi_sms_conversations_aes_v1";

    /**
     * Store-role constructor: kind 14 matches no case, so any callback method on this instance
     * takes the default branch. The application context goes in target for broadcasts and the
     * preferences go in source; using the application context avoids holding on to an Activity.
     */
    public SmsConversationStore(Context context) {
        this.kind = 14;
        Context applicationContext = context.getApplicationContext();
        this.target = applicationContext;
        this.source = applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Here the parameter named source is a string that shadows the preferences field, so the
     * source.matches check below tests the caller's label. A label outside 1 to 40 lowercase
     * letters or underscores becomes the default label, and a message type other than SMS, LMS or
     * MMS becomes SMS.
     */
    public void addOutgoingMessage(
            String intentId,
            String participantPhoneE164,
            String body,
            String networkMessageType,
            String source,
            long occurredAt) {
        // The parsed UUID is discarded; the call only rejects a malformed id by throwing
        // IllegalArgumentException before anything is read or stored.
        UUID.fromString(intentId);
        String phone = normalizePhoneNumber(participantPhoneE164);
        // A number or body that normalizes to null is not stored.
        String text = normalizeMessageBody(body);
        if (phone == null || text == null) return;
        SmsState state = loadHistory();
        // An id already in the history makes the call a no-op with no save and no broadcast, so
        // repeating the same intentId is harmless.
        if (((ArrayList<SmsMessage>) state.primary).stream().anyMatch(l -> l.id.equals(intentId))) {
            return;
        }
        ((ArrayList<SmsMessage>) state.primary).add(new SmsMessage(
                intentId,
                phone,
                "outgoing",
                text,
                "SMS".equals(networkMessageType) || "LMS".equals(networkMessageType) || "MMS".equals(networkMessageType)
                        ? networkMessageType : "SMS",
                "queued",
                source.matches("^[a-z_]{1,40}$") ? source : "somssi",
                occurredAt > 0L ? occurredAt : System.currentTimeMillis()));
        // A non-positive occurredAt was replaced by the current time, but an explicit timestamp
        // older than 90 days is pruned by this save, and the broadcast still fires.
        saveHistory(state);
        notifyConversationsChanged();
    }

    /**
     * Builds a deterministic id from phone, timestamp and body so the same delivery reported twice
     * is stored once. With occurredAt ≤ 0 the current time enters the hash, so repeats of such a
     * message get different ids. The resulting "incoming-" ids contain letters outside the hex
     * pattern that updateMessageStatus accepts, so their status cannot be changed there.
     */
    public void addIncomingMessage(String senderPhoneE164, String body, long occurredAt) {
        String phone = normalizePhoneNumber(senderPhoneE164);
        String messageBody = normalizeMessageBody(body);
        if (phone == null || messageBody == null) return;
        long receivedAt = occurredAt > 0L ? occurredAt : System.currentTimeMillis();
        String id;
        try {
            byte[] digest = MessageDigest
                    .getInstance("SHA-256")
                    .digest((phone + "\n" + receivedAt + "\n" + messageBody).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("incoming-");
            // Uses the first 12 of the 32 digest bytes, giving 24 hex characters; %02x on a
            // negative byte such as -1 yields "ff", so every byte is exactly two characters.
            for (int index = 0; index < 12; index++) {
                builder.append(String.format("%02x", digest[index]));
            }
            id = builder.toString();
        } catch (GeneralSecurityException error) {
            // SHA-256 is required on every Java platform, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException("Incoming message id could not be created.", error);
        }
        SmsState state = loadHistory();
        if (((ArrayList<SmsMessage>) state.primary).stream().anyMatch(l -> l.id.equals(id))) {
            return;
        }
        ((ArrayList<SmsMessage>) state.primary).add(new SmsMessage(
                id,
                phone,
                "incoming",
                messageBody,
                messageBody.length() > 160 ? "LMS" : "SMS",
                "received",
                "device_sms",
                receivedAt));
        saveHistory(state);
        notifyConversationsChanged();
    }

    // Messages of the phone up to readAt no longer count as unread (the readAt map listThreads reads).
    public void markRead(String phone, long readAt) {
        // The phone is used as given, not normalized, so it must equal the stored form, for
        // example "01012345678" rather than "+821012345678", or the unread counts in listThreads
        // won't change.
        SmsState state = loadHistory();
        ((LinkedHashMap<String, Long>) state.tertiary).put(phone, readAt);
        saveHistory(state);
        notifyConversationsChanged();
    }

    /**
     * Only ids of 36 hex digits or dashes are considered, which matches UUID-style outgoing ids.
     * The first message with that id is replaced by a copy carrying the validated status. When
     * nothing matches, nothing is saved or broadcast.
     */
    public void updateMessageStatus(String message_id, String status) {
        if (message_id == null || !message_id.matches("^[0-9a-fA-F-]{36}$")) return;
        SmsState state = loadHistory();
        for (int i = 0; i < ((ArrayList<SmsMessage>) state.primary).size(); i++) {
            SmsMessage message = ((ArrayList<SmsMessage>) state.primary).get(i);
            if (message.id.equals(message_id)) {
                ((ArrayList<SmsMessage>) state.primary).set(i, new SmsMessage(message.id, message.participantPhone,
                        message.direction, message.body, message.smsType, validateStatus(status), message.source,
                        message.createdAt));
                saveHistory(state);
                notifyConversationsChanged();
                return;
            }
        }
    }

    /**
     * Groups messages by phone in first-seen order and sorts each group oldest first, so the last
     * element is the latest message. The readAt map gives the unread count, and the display-name
     * map gives the name, defaulting to an empty string. The result is ordered by latest message,
     * newest thread first.
     */
    public ArrayList<ConversationSummary> listThreads() {
        SmsState state = loadHistory();
        LinkedHashMap<String, List<SmsMessage>> grouped = new LinkedHashMap<>();
        for (SmsMessage message : (ArrayList<SmsMessage>) state.primary) {
            grouped.computeIfAbsent(message.participantPhone, phone -> new ArrayList<>()).add(message);
        }
        ArrayList<ConversationSummary> result = new ArrayList<>();
        for (Map.Entry<String, List<SmsMessage>> entry : grouped.entrySet()) {
            List<SmsMessage> messages = entry.getValue();
            // Taking the latest from the end of the list depends on this ascending sort.
            messages.sort(Comparator.comparingLong(message -> message.createdAt));
            SmsMessage latest = messages.get(messages.size() - 1);
            // A phone never marked read gets 0, so all of its positive-timestamp incoming messages
            // count as unread. With readAt 1000 and incoming messages at 900 and 1500, unreadCount
            // is 1. Outgoing messages never count.
            long acknowledgedAt = ((LinkedHashMap<String, Long>) state.tertiary)
                    .getOrDefault(entry.getKey(), 0L);
            int unreadCount = 0;
            for (SmsMessage message : messages) {
                if ("incoming".equals(message.direction) && message.createdAt > acknowledgedAt) {
                    unreadCount++;
                }
            }
            String threadId;
            try {
                // The thread id hashes only the phone, so the same phone gets the same "sms-" id
                // on every call, whatever its messages are.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(entry.getKey().getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder("sms-");
                for (int index = 0; index < 12; index++) {
                    builder.append(String.format("%02x", digest[index]));
                }
                threadId = builder.toString();
            } catch (GeneralSecurityException error) {
                throw new IllegalStateException("SMS thread id could not be created.", error);
            }
            result.add(new ConversationSummary(
                    threadId,
                    entry.getKey(),
                    ((LinkedHashMap<String, String>) state.secondary).getOrDefault(entry.getKey(), ""),
                    latest.body,
                    latest.createdAt,
                    unreadCount,
                    new ArrayList<>(messages)));
        }
        // reversed() turns the ascending latestAt order into descending; a thread whose last
        // message is at 2000 comes before one at 1500.
        result.sort(Comparator.comparingLong(ConversationSummary::latestAt).reversed());
        return result;
    }

    /**
     * Accepts exactly six status strings; anything else, null included, maps to "failed".
     */
    public static String validateStatus(String status) {
        return ("queued".equals(status) || "sent".equals(status)
                || "delivered".equals(status) || "failed".equals(status)
                || "received".equals(status) || "delivery_unconfirmed".equals(status)
                ) ? status : "failed";
    }

    /**
     * Changes the given state in place: prune by age, sort by createdAt, cap, then encrypt the
     * JSON and commit synchronously. A failed commit or cipher error throws IllegalStateException,
     * which reaches callers such as addIncomingMessage before their broadcast.
     */
    public void saveHistory(SmsState state) {
        long cutoff = System.currentTimeMillis() - NINETY_DAYS_MILLIS;
        ((ArrayList<SmsMessage>) state.primary).removeIf(message -> message.createdAt < cutoff);
        ((ArrayList<SmsMessage>) state.primary).sort(Comparator.comparingLong(message -> message.createdAt));
        if (((ArrayList<SmsMessage>) state.primary).size() > MAX_MESSAGES) {
            ArrayList<SmsMessage> messages = (ArrayList<SmsMessage>) state.primary;
            // With 1005 messages after pruning, subList(5, 1005) keeps the newest 1000. It is
            // copied into a new list because subList is only a view of the old one.
            state.primary = new ArrayList<>(messages.subList(
                    messages.size() - MAX_MESSAGES, ((ArrayList<SmsMessage>) state.primary).size()));
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied; the Keystore key requires randomized encryption, so the cipher
            // generates a fresh IV for each save, read back by getIV below. GCM must never reuse a
            // nonce with the same key.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] encrypted = cipher.doFinal(
                    state.toJson().toString().getBytes(StandardCharsets.UTF_8));
            // commit() writes synchronously and returns false on failure, which is why it is used
            // here instead of apply().
            if (!((SharedPreferences) source).edit()
                    .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString("nonce", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit()) {
                throw new IllegalStateException("SMS conversation history was not persisted.");
            }
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("SMS conversation protection failed.", error);
        }
    }

    public SmsState loadHistory() {
        SharedPreferences preferences = (SharedPreferences) source;
        String ciphertext = preferences.getString("ciphertext", "");
        String nonce = preferences.getString("nonce", "");
        // A missing entry means nothing was saved yet, or it was cleared, so a fresh SmsState is
        // returned without touching the Keystore.
        if (ciphertext.isEmpty() || nonce.isEmpty()) {
            return new SmsState((byte) 10);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decrypts with the stored IV and a 128-bit authentication tag; a changed ciphertext
            // or nonce fails tag verification.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(),
                    new GCMParameterSpec(128, Base64.decode(nonce, Base64.NO_WRAP)));
            String json = new String(
                    cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            return SmsState.fromJson(new JSONObject(json));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException error) {
            // Any decryption failure, invalid JSON or bad Base64 (IllegalArgumentException from
            // Base64.decode) erases both stored entries and starts from an empty history; the old
            // messages are lost.
            preferences.edit().clear().commit();
            return new SmsState((byte) 10);
        }
    }

    /**
     * Reuses the key under the alias if present, otherwise creates a 256-bit AES key limited to
     * GCM without padding. setRandomizedEncryptionRequired(true) means encryption must let the
     * cipher choose its IV, which saveHistory does.
     */
    public static SecretKey getOrCreateSecretKey() throws GeneralSecurityException {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (java.io.IOException error) {
            // Wraps the IOException so callers only handle GeneralSecurityException.
            throw new GeneralSecurityException("Android Keystore could not be loaded.", error);
        }
        if (keyStore.containsAlias(ENCRYPTION_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(ENCRYPTION_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ENCRYPTION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public void notifyConversationsChanged() {
        Context context = (Context) target;
        // setPackage limits delivery to receivers inside this app's own package.
        context.sendBroadcast(new Intent("kr.co.welbevik.callbackspike.SMS_CONVERSATIONS_CHANGED")
                .setPackage(context.getPackageName()));
    }

    /**
     * Formats for the KR region; when the formatter returns null or only whitespace, the input is
     * returned unchanged.
     */
    public static String formatPhoneNumber(String value) {
        String formatted = PhoneNumberUtils.formatNumber(value, "KR");
        if (formatted != null) {
            for (int index = 0; index < formatted.length();) {
                int codePoint = formatted.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    return formatted;
                }
                index += Character.charCount(codePoint);
            }
        }
        return value;
    }

    /**
     * normalizeNumber strips separators, leaving digits and a leading plus. A blank result is
     * rejected; a +82 prefix becomes a leading 0; the number must then be 0 followed by 8 to 10
     * digits. Example: "+82 10-1234-5678" becomes "+821012345678", then "01012345678", 11 digits,
     * accepted. Rejections are logged and return null.
     */
    public static String normalizePhoneNumber(String value) {
        String phone = android.telephony.PhoneNumberUtils.normalizeNumber(value);
        boolean hasNumber = false;
        if (phone != null) {
            for (int index = 0; index < phone.length();) {
                int codePoint = phone.codePointAt(index);
                // Only checks that at least one non-whitespace code point exists, meaning the
                // string isn't blank.
                hasNumber = hasNumber || !Character.isWhitespace(codePoint);
                index += Character.charCount(codePoint);
            }
        }
        if (!hasNumber) {
            AppLog.error("Phone number is required.");
            return null;
        }
        if (phone.startsWith("+82")) phone = "0" + phone.substring(3);
        // Allows 9 to 11 digits in total; "0212345678" (10 digits) passes, while "12345678" fails
        // for lacking the leading 0.
        if (!phone.matches("^0[0-9]{8,10}$")) {
            AppLog.error("Phone number is invalid.");
            return null;
        }
        return phone;
    }

    /**
     * Null counts as empty. The body is trimmed before the 1 to 4096 character check, and the
     * trimmed text is returned, so stored bodies and the SMS/LMS length test both use the trimmed
     * form.
     */
    public static String normalizeMessageBody(String value) {
        String body = value == null ? "" : value.trim();
        if (body.isEmpty() || body.length() > 4096) {
            AppLog.error("SMS body is invalid.");
            return null;
        }
        return body;
    }

    // Selects which callback role this instance plays.
    public final byte kind;
    /**
     * Untyped slots whose meaning depends on kind. In the store role, source holds the
     * SharedPreferences and target the Context; each callback branch casts them to the types it
     * expects, and a wrong pairing fails with ClassCastException.
     */
    public Object target;
    public Object source;

    /**
     * General callback constructor; the caller must pair kind with source and target objects of
     * the types the matching switch branches cast to.
     */
    public SmsConversationStore(Object source, Object target, byte kind) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    /**
     * Leaves source and target null; every switch branch in the callback methods reads one of
     * them.
     */
    public SmsConversationStore(byte kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 with the request stored in target and the response in source.
     */
    public SmsConversationStore(Request request, Response response) {
        this.kind = 0;
        this.target = request;
        this.source = response;
    }

    /**
     * Each branch takes source as a ChatManager and posts to its mainHandler, so failures reach
     * the UI-side tasks on that handler's thread. The byte passed to UiRunnable or
     * ResponseHandlerTask selects what that task does. Kinds not listed, 14 included, use the
     * default with target as an ActivityHolder.
     */
    @Override
    public void onFailure(HttpResponse result) {
        switch (kind) {
            case 5: {
                ((ChatManager) source).mainHandler.post(new UiRunnable(this, result, (byte) 1));
                break;
            }

            case 6: {
                Handler handler = ((ChatManager) source).mainHandler;
                ActivityHolder listener = (ActivityHolder) target;
                handler.post(new UiRunnable(listener, result, (byte) 2));
                break;
            }

            case 7: {
                Handler handler = ((ChatManager) source).mainHandler;
                SmsConversationStore store = (SmsConversationStore) target;
                handler.post(new UiRunnable(store, result, (byte) 3));
                break;
            }

            case 8: {
                Handler handler = ((ChatManager) source).mainHandler;
                BackDispatcher receiver = (BackDispatcher) target;
                handler.post(new UiRunnable(receiver, result, (byte) 6));
                break;
            }

            case 9: {
                Handler handler = ((ChatManager) source).mainHandler;
                SmsState state = (SmsState) target;
                handler.post(new UiRunnable(state, result, (byte) 8));
                break;
            }

            case 11: {
                ((ChatManager) source).mainHandler.post(new ResponseHandlerTask(this, result, target, (byte) 0));
                break;
            }

            default: {
                Handler handler = ((ChatManager) source).mainHandler;
                ActivityHolder listener = (ActivityHolder) target;
                handler.post(new UiRunnable(listener, result, (byte) 9));
                break;
            }
        }
    }

    /**
     * Mirrors onFailure: every branch reposts to the ChatManager mainHandler, with the payload and
     * a kind-specific target and task byte.
     */
    @Override
    public void onSuccess(JSONObject payload) {
        switch (kind) {
            case 5: {
                Handler handler = ((ChatManager) source).mainHandler;
                ResponseCallback responseHandler = (ResponseCallback) target;
                handler.post(new ResponseHandlerTask(this, responseHandler, payload, (byte) 1));
                break;
            }

            case 6: {
                Handler handler = ((ChatManager) source).mainHandler;
                ActivityHolder listener = (ActivityHolder) target;
                handler.post(new ResponseHandlerTask(this, payload, listener, (byte) 2));
                break;
            }

            case 7: {
                Handler handler = ((ChatManager) source).mainHandler;
                SmsConversationStore store = (SmsConversationStore) target;
                handler.post(new UiRunnable(payload, store, (byte) 4));
                break;
            }

            case 8: {
                Handler handler = ((ChatManager) source).mainHandler;
                BackDispatcher receiver = (BackDispatcher) target;
                handler.post(new UiRunnable(payload, receiver, (byte) 5));
                break;
            }

            case 9: {
                Handler handler = ((ChatManager) source).mainHandler;
                SmsState state = (SmsState) target;
                handler.post(new ResponseHandlerTask(this, payload, state, (byte) 4));
                break;
            }

            case 11: {
                // an answer that was read goes to type 0 as its status and body text
                ((ChatManager) source).mainHandler.post(new ResponseHandlerTask(this, new HttpResponse(200, payload.toString()), target, (byte) 0));
                break;
            }

            default: {
                Handler handler = ((ChatManager) source).mainHandler;
                ActivityHolder listener = (ActivityHolder) target;
                handler.post(new UiRunnable(this, listener, (byte) 10));
                break;
            }
        }
    }

    /**
     * Handles a call that ended with an IOException and no response. Status 0 marks "no HTTP
     * response". Kinds 2 and 3 report "request_cancelled" when the call's canceled flag is set and
     * "network_unavailable" otherwise. Kind 4 reports "network_unavailable" whatever the cause.
     * Other kinds fail the WebSocket with code 6 and the exception.
     */
    public void handleFailure(RealCall resource, IOException e) {
        switch (kind) {
            case 2: {
                ((UploadStepCallback) target).onFailure(new HttpResponse(0,
                        resource.canceled ? "request_cancelled" : "network_unavailable"));
                break;
            }

            case 3: {
                ((ResponseForwarder) target).onResponse(new HttpResponse(0,
                        resource.canceled ? "request_cancelled" : "network_unavailable"));
                break;
            }

            case 4: {
                ((ApiCallback) target).onFailure(new HttpResponse(0, "network_unavailable"));
                break;
            }

            default: {
                WebSocketConnection.failWebSocket((WebSocketConnection) source, e, 6);
                break;
            }
        }
    }

    public void showToast(String message) {
        // Requires source to be a MainActivity; shows a long toast.
        Toast.makeText(((MainActivity) source), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Kinds 2 and 4 hand the response to ApiClient. Kind 3 downloads an attachment. Other kinds
     * complete a WebSocket upgrade.
     */
    public void handleResponse(RealCall resource, Response response) {
        switch (kind) {
            case 2: {
                ((ApiClient) source).handleResponse(response, (UploadStepCallback) target);
                break;
            }

            case 3: {
                int code = response.code;
                ResponseBody responseBody = response.body;
                // A 401 clears the stored access token before the stale-request check, so it
                // happens even for a request that is no longer current.
                if (code == 401) {
                    ((ApiClient) source).session.clearAccessToken();
                }
                ResponseForwarder callback = (ResponseForwarder) target;
                Attachment logger = callback.logger;
                boolean active = callback.active;
                ChatManager manager = callback.dispatcher;
                int requestId = callback.requestId;
                // When callback.active is false the body is handled as an image and decoded to a
                // bitmap; otherwise the video path below runs.
                if (!active) {
                    File file = null;
                    Bitmap bitmap = null;
                    try {
                        // Try-with-resources closes the response on every exit, including the
                        // early returns for stale or rejected requests.
                        try (Response closing = response) {
                            // A request the manager no longer treats as current is dropped
                            // silently: no error, no file.
                            if (!manager.isCurrentRequest(requestId)) return;
                            if (code == 401) {
                                manager.postApiError(requestId, new HttpResponse(401, "unauthenticated"));
                                return;
                            }
                            // The body must exist and pass the image check against the expected
                            // type and size from logger and the response headers; otherwise a
                            // status-0 error is posted.
                            if (responseBody == null || !AttachmentValidator.isValidImage(
                                    code, logger.contentType, logger.size,
                                    Response.header(response, "Content-Type"),
                                    responseBody.contentType(),
                                    Response.header(response, "Content-Range"),
                                    Response.header(response, "Accept-Ranges"),
                                    Response.header(response, "Cache-Control"),
                                    Response.header(response, "Content-Disposition"))) {
                                manager.postApiError(requestId, new HttpResponse(0, "attachment_response_invalid"));
                                return;
                            }
                            file = manager.createAttachmentTempFile();
                            InputStream stream = responseBody.source().inputStream();
                            // The copy is given the expected size and request id, so the check
                            // against them lives in copyAttachmentStream.
                            manager.copyAttachmentStream(stream, file, logger.size, requestId);
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            // Decodes only the dimensions, without allocating pixels, so oversized
                            // images can be rejected before a full decode.
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                            int sampleSize = 0;
                            // Width or height below 1 or above 16384, more than 40,000,000 pixels,
                            // or an unknown screen size leaves sampleSize at 0, which throws
                            // below. For example, 8000 × 6000 = 48,000,000 is rejected.
                            if (bounds.outWidth < 1 || bounds.outHeight < 1
                                    || bounds.outWidth > 16384 || bounds.outHeight > 16384
                                    || (long) bounds.outWidth * bounds.outHeight > 40_000_000L
                                    || manager.screenWidth < 1 || manager.screenHeight < 1) {
                                sampleSize = 0;
                            } else {
                                // Doubles the power-of-two sample while halving again would still
                                // leave the image at least as wide or as tall as the screen. For
                                // 4000 × 3000 on a 1080 × 1920 screen: at 1, 4000/2 = 2000 ≥ 1080,
                                // so it becomes 2. At 2, 1000 < 1080 and 750 < 1920, so it stops
                                // and decodes to 2000 × 1500.
                                sampleSize = 1;
                                while (bounds.outWidth / (sampleSize * 2) >= manager.screenWidth
                                        || bounds.outHeight / (sampleSize * 2) >= manager.screenHeight) {
                                    sampleSize *= 2;
                                    // Stops at 64 even if the image would still exceed the screen.
                                    if (sampleSize >= 64) break;
                                }
                            }
                            if (sampleSize < 1) throw new IOException("unsafe_image_dimensions");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = sampleSize;
                            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            // A null decode becomes an IOException, so it follows the same error
                            // and cleanup path as a failed download.
                            if (decoded == null) throw new IOException("image_decode_failed");
                            manager.mainHandler.post(new UiTask(manager, requestId, decoded, logger));
                        }
                    } catch (IOException | SecurityException | OutOfMemoryError error) {
                        try {
                            manager.postApiError(requestId, new HttpResponse(0, "attachment_open_failed"));
                        } finally {
                            if (bitmap != null) bitmap.recycle();
                            manager.deleteIfCacheFile(file);
                        }
                        return;
                    } catch (Throwable error) {
                        if (bitmap != null) bitmap.recycle();
                        manager.deleteIfCacheFile(file);
                        throw error;
                    }
                    // The decoded bitmap is already posted, so the temp file is no longer needed
                    // and is removed on success.
                    manager.deleteIfCacheFile(file);
                    return;
                }
                Conversation conversation = callback.source;
                Message responseBuilder = callback.responder;
                try (Response closing = response) {
                    if (!manager.isCurrentRequest(requestId)) return;
                    if (code == 401) {
                        manager.postApiError(requestId, new HttpResponse(401, "unauthenticated"));
                        return;
                    }
                    // Same response check as the image path, but against the video rules.
                    if (responseBody == null || !AttachmentValidator.isValidVideo(code, logger.contentType,
                            logger.size, Response.header(response, "Content-Type"),
                            responseBody.contentType(), Response.header(response, "Content-Range"),
                            Response.header(response, "Accept-Ranges"), Response.header(response, "Cache-Control"),
                            Response.header(response, "Content-Disposition"))) {
                        manager.postApiError(requestId, new HttpResponse(0, "attachment_response_invalid"));
                        return;
                    }
                    try (InputStream stream = responseBody.source().inputStream()) {
                        // The probe body must be exactly one byte: the first read must return data
                        // and the second must report end of stream. An empty body or one of two or
                        // more bytes throws "video_probe_invalid".
                        if (stream.read() < 0 || stream.read() != -1) {
                            throw new IOException("video_probe_invalid");
                        }
                    }
                    // The playable URL comes from a separate API call using the conversation and
                    // message ids. A null result is reported as 401 "unauthenticated"; otherwise a
                    // media task is posted to the main thread.
                    MediaUrl media = manager.api.resolveVideoUrl(
                            conversation.id, responseBuilder.id, logger);
                    if (media == null) manager.postApiError(requestId, new HttpResponse(401, "unauthenticated"));
                    else manager.mainHandler.post(new MediaTask(manager, requestId, logger, media, (byte) 2));
                } catch (IOException | SecurityException error) {
                    manager.postApiError(requestId, new HttpResponse(0, "attachment_open_failed"));
                }
                break;
            }

            case 4: {
                ((ApiClient) source).handleResponse(response, (ApiCallback) target);
                break;
            }

            default: {
                RealConnection connection;
                try {
                    // readResponse checks the upgrade response and returns the connection. On
                    // failure the socket is failed with code 4, then the response and the
                    // connection's sink and raw source are closed quietly.
                    connection = ((WebSocketConnection) source).readResponse(response);
                } catch (IOException e) {
                    WebSocketConnection.failWebSocket((WebSocketConnection) source, e, 4);
                    Closeables.closeQuietly(response);
                    RealConnection responseConnection = response.connection;
                    if (responseConnection != null) {
                        Sink sink = responseConnection.sink();
                        if (sink != null) Closeables.closeQuietly(sink);
                    }
                    RealConnection closableConnection = response.connection;
                    if (closableConnection != null) {
                        RawSource rawSource = closableConnection.source();
                        if (rawSource != null) Closeables.closeQuietly(rawSource);
                    }
                    return;
                }
                // Parse the permessage-deflate parameters the server agreed to.
                Headers headers = response.headers;
                int size = headers.size();
                boolean responseSeen = false;
                boolean unknownValues = false;
                Integer clientMaxWindowBits = null;
                boolean clientNoContextTakeover = false;
                Integer serverMaxWindowBits = null;
                boolean serverNoContextTakeover = false;
                // Scans each Sec-WebSocket-Extensions header, splitting comma-separated extensions
                // and their semicolon parameters. Quoted values lose their quotes. A second
                // permessage-deflate offer, a repeated parameter, a valued no_context_takeover, an
                // unknown parameter or any other extension sets unknownValues.
                for (int headerIndex = 0; headerIndex < size; headerIndex++) {
                    if (Strings.headerName(headers, headerIndex).equalsIgnoreCase("Sec-WebSocket-Extensions")) {
                        String value = Strings.headerValue(headers, headerIndex);
                        int cursor = 0;
                        while (cursor < value.length()) {
                            int commaIndex = Util.indexOfCharWithDefaults(value, ',', cursor, 0, 4);
                            int semicolonIndex = Util.indexOfChar(value, ';', cursor, commaIndex);
                            int trimmedStart = Util.skipWhitespaceForward(cursor, semicolonIndex, value);
                            String extensionName = value.substring(trimmedStart,
                                    Util.trimBackward(trimmedStart, semicolonIndex, value));
                            cursor = semicolonIndex + 1;
                            if (extensionName.equalsIgnoreCase("permessage-deflate")) {
                                if (responseSeen) unknownValues = true;
                                while (cursor < commaIndex) {
                                    int nextSemicolon = Util.indexOfChar(value, ';', cursor, commaIndex);
                                    int equalsIndex = Util.indexOfChar(value, '=', cursor, nextSemicolon);
                                    int nameStart = Util.skipWhitespaceForward(cursor, equalsIndex, value);
                                    String parameterName = value.substring(nameStart, Util.trimBackward(nameStart, equalsIndex, value));
                                    String parameterValue = null;
                                    if (equalsIndex < nextSemicolon) {
                                        int valueStart = Util.skipWhitespaceForward(equalsIndex + 1, nextSemicolon, value);
                                        parameterValue = value.substring(valueStart, Util.trimBackward(valueStart, nextSemicolon, value));
                                        if (parameterValue.length() >= 2 && StringChecks.startsWith(parameterValue, "\"", false) && parameterValue.endsWith("\"")) {
                                            parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
                                        }
                                    }
                                    cursor = nextSemicolon + 1;
                                    if (parameterName.equalsIgnoreCase("client_max_window_bits")) {
                                        if (clientMaxWindowBits != null) unknownValues = true;
                                        clientMaxWindowBits = parameterValue != null ? StringHelpers.parseIntOrNull(parameterValue) : null;
                                        // Only a value that parses as an integer skips the
                                        // fall-through; a missing or non-numeric window-bits value
                                        // reaches the unknownValues line below.
                                        if (clientMaxWindowBits != null) continue;
                                    } else if (parameterName.equalsIgnoreCase("client_no_context_takeover")) {
                                        if (clientNoContextTakeover) unknownValues = true;
                                        if (parameterValue != null) unknownValues = true;
                                        clientNoContextTakeover = true;
                                        continue;
                                    } else if (parameterName.equalsIgnoreCase("server_max_window_bits")) {
                                        if (serverMaxWindowBits != null) unknownValues = true;
                                        serverMaxWindowBits = parameterValue != null ? StringHelpers.parseIntOrNull(parameterValue) : null;
                                        if (serverMaxWindowBits != null) continue;
                                    } else if (parameterName.equalsIgnoreCase("server_no_context_takeover")) {
                                        if (serverNoContextTakeover) unknownValues = true;
                                        if (parameterValue != null) unknownValues = true;
                                        serverNoContextTakeover = true;
                                        continue;
                                    }
                                    unknownValues = true;
                                }
                                responseSeen = true;
                                continue;
                            }
                            unknownValues = true;
                        }
                    }
                }
                NegotiatedExtensions extensions = new NegotiatedExtensions(
                        responseSeen, clientMaxWindowBits, clientNoContextTakeover,
                        serverMaxWindowBits, serverNoContextTakeover, unknownValues);
                ((WebSocketConnection) source).extensions = extensions;
                // The handshake is rejected with close code 1010 (after clearing queued frames)
                // for unknown values, any client_max_window_bits, or server_max_window_bits
                // outside 8 to 15. For example, "server_max_window_bits=16" fails, while
                // "server_max_window_bits=\"10\"" is accepted.
                if (unknownValues || clientMaxWindowBits != null
                        || serverMaxWindowBits != null && !(8 <= serverMaxWindowBits && serverMaxWindowBits < 16)) {
                    WebSocketConnection failedConnection = (WebSocketConnection) source;
                    synchronized (failedConnection) {
                        failedConnection.queue.clear();
                        failedConnection.close(1010, "unexpected Sec-WebSocket-Extensions in response header");
                    }
                }
                // Prefix used to name this socket and its ping task.
                String prefix = Util.namePrefix + " WebSocket " + ((Request) target).url.describe();
                WebSocketConnection ping = (WebSocketConnection) source;
                SmsState state = new SmsState(connection);
                NegotiatedExtensions negotiated = ping.extensions;
                // The writer, the writer task and the ping schedule are set under the connection's
                // lock. An interval of 0 disables pings; 30,000 ms becomes 30,000,000,000 ns and
                // is the delay before the first ping. Frames queued before the writer existed are
                // flushed at the end.
                synchronized (ping) {
                    ping.name = prefix;
                    ping.streams = state;
                    // Here the state's secondary and tertiary fields carry the connection's frame
                    // source and sink.
                    ping.writer = new FrameWriter((Sink) state.tertiary, ping.random,
                            negotiated.perMessageDeflate, negotiated.clientNoContextTakeover, ping.minimumDeflateSize);
                    ping.loop = new WebSocketWriterTask(ping);
                    long pingIntervalMillis = ping.pingIntervalMillis;
                    if (pingIntervalMillis != 0L) {
                        long pingIntervalNanos = TimeUnit.MILLISECONDS.toNanos(pingIntervalMillis);
                        TaskRunner taskRunner = ping.taskRunner;
                        String pingName = prefix.concat(" ping");
                        PingTask pingTask = new PingTask(ping, pingIntervalNanos, (byte) 1);
                        taskRunner.schedule(new SupplierTask(pingName, pingTask), pingIntervalNanos);
                    }
                    if (!ping.queue.isEmpty()) ping.runWriter();
                }
                // Built after the writer; deflate settings come from the negotiated extensions.
                ping.reader = new FrameReader((BufferedSource) state.secondary, ping,
                        negotiated.perMessageDeflate, negotiated.serverNoContextTakeover);
                WebSocketConnection reader = (WebSocketConnection) source;
                try {
                    ResponseContext holder = (ResponseContext) reader.holder.callback;
                    Handler handler = holder.target.mainHandler;
                    int webSocketId = holder.socketId;
                    // The ready task is posted to the main handler before reading starts. The loop
                    // then reads messages until receivedStatus leaves -1, meaning a close status
                    // has been received.
                    handler.post(new ReadyTask(holder, webSocketId, (byte) 0));
                    while (reader.receivedStatus == -1) {
                        FrameReader frameReader = reader.reader;
                        frameReader.readMessage();
                    }
                } catch (Exception e2) {
                    // Any read failure fails the socket with code 6; release() runs whatever the
                    // outcome.
                    WebSocketConnection.failWebSocket(reader, e2, 6);
                } finally {
                    reader.release();
                }
                break;
            }
        }
    }

    /**
     * Builds the dialog items with a fixed first entry, then one per participant showing name,
     * phone and status text. Participant i sits at item i + 1, and DialogClickHandler receives the
     * same list. The title shows participantCount over participantLimit, and the negative button
     * has no listener, so it only dismisses.
     */
    public void showParticipants(List participants) {
        Conversation conversation = (Conversation) target;
        String[] items = new String[participants.size() + 1];
        int index = 0;
        items[0] = "+ \uc0c8 \ucc38\uc5ec\uc790 \ucd08\ub300";
        while (index < participants.size()) {
            Participant participant = (Participant) participants.get(index);
            // Incrementing before the assignment keeps slot 0 for the fixed entry.
            index++;
            items[index] = participant.displayName + "  " + participant.phone + " \u00b7 "
                    + MainActivity.participantStatusText(participant);
        }
        new AlertDialog.Builder((MainActivity) source)
                .setTitle("\ucc38\uc5ec\uc790 " + conversation.participantCount + "/"
                        + conversation.participantLimit + "\uba85")
                .setItems(items, new DialogClickHandler(this, conversation, participants, (byte) 2))
                .setNegativeButton("\ub2eb\uae30", null)
                .show();
    }
}
