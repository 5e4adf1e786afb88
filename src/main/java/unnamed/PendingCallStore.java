/*
 * Keeps a small, encrypted, per-call record of phone activity in SharedPreferences and turns each
 * phone-state or call-screening event into a StateEvent that carries a reason code and, when a
 * call ends, its outcome. handlePhoneState and recordScreening both find or create a record by
 * normalized number, update its direction, ringing and off-hook flags, and save it. An IDLE event
 * then resolves the record to missed, incoming-completed or outgoing-ended. Only the number is
 * encrypted, with an Android Keystore AES-GCM key. All public entry points hold the static LOCK
 * and prune expired records first, and the helpers they call run inside that lock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class PendingCallStore {
    private static final String PREFS_NAME = "encrypted_pending_calls_v2";
    private static final String LEGACY_PREFS_NAME = "encrypted_pending_call_v1";
    private static final String LEGACY_STATE_CLEARED_KEY = "legacy_state_cleared";
    private static final String RECORD_IDS_KEY = "record_ids";
    private static final String KEYSTORE_ALIAS = "somssi_callback_pending_calls_v2";
    /**
     * Upper bound on stored records, enforced only by the trim at the end of recordScreening;
     * handlePhoneState does not trim.
     */
    private static final int MAX_RECORDS = 8;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. pruneExpired deletes any record whose last update is
     * older than this.
     */
    public static final int RECORD_RETENTION_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. An uncompleted record counts as the active call only if it
     * was updated within this window.
     */
    public static final int CALL_WINDOW_MILLIS = 30 * 60 * 1000;
    /**
     * 15,000 fits in a short (max 32,767). It bounds both the repeated same-state check in
     * handlePhoneState and how long a completed record suppresses a new IDLE or screening event.
     */
    public static final short DUPLICATE_WINDOW_MILLIS = 15_000;
    public static final int RECORD_STALE_MILLIS = 5 * 60 * 1000;

    /**
     * After normalization, an optional leading plus and 3 to 20 digits. "+15551234567" matches;
     * "12" and "+" do not.
     */
    public static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+?[0-9]{3,20}$");
    /**
     * Fed as additional authenticated data to every encryption and decryption. A ciphertext
     * checked against different AAD fails the GCM tag check, and loadRecord then deletes the
     * record.
     */
    public static final byte[] aadBytes = "somssi-pending-calls-v2".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so every instance in the process shares one monitor.
     */
    public static final Object LOCK = new Object();

    public final SharedPreferences prefs;

    /**
     * Opens the current and legacy preference files and wipes the legacy file once per install.
     */
    public PendingCallStore(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences legacyPrefs = ctx.getSharedPreferences(LEGACY_PREFS_NAME, 0);
        synchronized (LOCK) {
            // The flag is written only after the legacy clear, so a crash in between just repeats
            // the clear on the next construction.
            if (!prefs.getBoolean(LEGACY_STATE_CLEARED_KEY, false)) {
                legacyPrefs.edit().clear().commit();
                prefs.edit().putBoolean(LEGACY_STATE_CLEARED_KEY, true).commit();
            }
        }
    }

    /**
     * Returns the existing key under the alias, or generates and stores a new one. Keystore errors
     * are thrown as GeneralSecurityException, IOException included.
     */
    public static SecretKey getOrCreateKey() throws GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        try {
            ks.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException("Android Keystore could not be loaded.", e);
        }
        if (ks.containsAlias(KEYSTORE_ALIAS)) {
            return (SecretKey) ks.getKey(KEYSTORE_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Randomized encryption is required, so the keystore picks each IV itself. That is why
        // saveRecord inits without an IV and reads it back with getIV.
        final KeyGenParameterSpec parameters = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(parameters);
        return generator.generateKey();
    }

    /**
     * The field is passed with its leading dot, so id "abc" and ".iv" give "record.abc.iv".
     */
    public static String recordKey(String id, String field) {
        return "record." + id + field;
    }

    public static String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return null;
        // A blank number is treated as missing.
        for (int i = 0; i < phoneNumber.length();) {
            final int codePoint = phoneNumber.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                // Reached at the first non-whitespace code point. normalizeNumber strips
                // formatting, so "(555) 123-4567" becomes "5551234567", which passes the pattern;
                // any result failing the pattern yields null.
                String normalized = PhoneNumberUtils.normalizeNumber(phoneNumber);
                if (normalized != null && PHONE_NUMBER_PATTERN.matcher(normalized).matches())
                    return normalized;
                return null;
            }
            i += Character.charCount(codePoint);
        }
        return null;
    }

    public static String stateName(String phoneState) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) return "RINGING";
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) return "OFFHOOK";
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) return "IDLE";
        return "UNKNOWN_STATE";
    }

    /**
     * Returns the affected call id and a reason string. The number and a nonzero outcome are
     * filled in only when an IDLE event resolves a completed call; every other path returns null
     * and 0.
     */
    public final StateEvent handlePhoneState(String phoneState, String incomingNumber, boolean privateOrUnknownNumber, boolean screeningFallback) {
        synchronized (LOCK) {
            pruneExpired();
            long now = System.currentTimeMillis();
            final String phoneNumber = normalizePhoneNumber(incomingNumber);
            CallRecord fallbackTwin = null;
            // Without a number, reuse the only active record; more than one is ambiguous.
            if (phoneNumber == null) {
                for (CallRecord candidate : loadAllRecords()) {
                    if (!candidate.completed && now - candidate.updatedAt <= CALL_WINDOW_MILLIS) {
                        // A second distinct active candidate clears the match and stops the scan,
                        // so a numberless event is never attached to a guessed call.
                        if (fallbackTwin != null && !fallbackTwin.callId.equals(candidate.callId)) {
                            fallbackTwin = null;
                            break;
                        }
                        fallbackTwin = candidate;
                    }
                }
            }
            // A numberless event is ignored here unless it matches a call-screening record.
            if (phoneNumber == null && screeningFallback
                    && (fallbackTwin == null || fallbackTwin.source != 2)) {
                // Reuses the matched record's id when there is one, so the ignored event still
                // refers to that call.
                String id = fallbackTwin != null ? fallbackTwin.callId : UUID.randomUUID().toString();
                String reason = privateOrUnknownNumber
                        ? stateName(phoneState) + "_EMPTY_NUMBER_TWIN_IGNORED"
                        : stateName(phoneState) + "_NUMBERLESS_TWIN_IGNORED";
                return new StateEvent(id, reason, null, 0);
            }

            CallRecord record;
            if (phoneNumber != null) {
                CallRecord active = findActiveCall(phoneNumber, now);
                // IDLE with a number but no active call is either a repeat of a call completed
                // within 15 s or an end with nothing to resolve.
                if (active == null && TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                    CallRecord completed = findCompletedCall(phoneNumber, now);
                    if (completed != null) {
                        return new StateEvent(completed.callId, "IDLE_DUPLICATE_IGNORED", null, 0);
                    }
                    return new StateEvent(UUID.randomUUID().toString(), "IDLE_NO_ACTIVE_CALL", null, 0);
                }
                // A new record starts with direction 3 (unknown). Setting source to 1 marks even a
                // screening-created record as owned by the phone-state path.
                record = active != null ? active : createRecord(phoneNumber, now, 1);
                record.source = 1;
            } else if (fallbackTwin != null) {
                record = fallbackTwin;
            } else {
                String id = UUID.randomUUID().toString();
                String reason = stateName(phoneState) + "_NUMBER_UNAVAILABLE";
                return new StateEvent(id, reason, null, 0);
            }
            // Ignores the same state repeated within 15 s. RINGING at t and again at t+10 s gives
            // RINGING_DUPLICATE_IGNORED, while a repeat at t+20 s is processed again.
            if (!phoneState.equals(record.lastState)
                    || now - record.updatedAt > DUPLICATE_WINDOW_MILLIS) {
                record.updatedAt = now;
                record.lastState = phoneState;

                if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                    record.direction = 1;
                    record.ringing = true;
                    saveRecord(record);
                    String id = record.callId;
                    String reason = phoneNumber == null
                            ? "RINGING_SCREENING_FALLBACK"
                            : "RINGING_NUMBER_CAPTURED";
                    return new StateEvent(id, reason, null, 0);
                }

                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                    // Resolves only an unknown direction: a call that rang before going off hook
                    // is incoming, otherwise outgoing. A direction already set by screening is
                    // kept.
                    if (record.direction == 3) {
                        record.direction = record.ringing ? 1 : 2;
                    }
                    record.offHook = true;
                    saveRecord(record);
                    String id = record.callId;
                    String reason = phoneNumber == null
                            ? "OFFHOOK_SCREENING_FALLBACK"
                            : "OFFHOOK_NUMBER_CAPTURED";
                    return new StateEvent(id, reason, null, 0);
                }

                // Any state other than the three known ones still saves the updated timestamp and
                // lastState.
                if (!TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                    saveRecord(record);
                    return new StateEvent(record.callId, "UNKNOWN_PHONE_STATE_IGNORED", null, 0);
                }

                // Outcome table: incoming and off hook gives 2, incoming that only rang gives 1,
                // outgoing and off hook gives 3. Anything else, such as unknown direction or
                // outgoing never off hook, gives 0.
                int direction = record.direction;
                boolean r = record.ringing;
                boolean o = record.offHook;
                int outcome = 0;
                if (direction == 1) outcome = o ? 2 : (r ? 1 : 0);
                else if (direction == 2 && o) outcome = 3;
                // An unresolvable call is deleted, not kept, so it cannot be matched later.
                if (outcome == 0) {
                    deleteRecord(record.callId);
                    return new StateEvent(record.callId, "IDLE_AMBIGUOUS_STATE", null, 0);
                }
                // The completed record stays stored so findCompletedCall can suppress repeats for
                // 15 s and getOutcome and getCompletedNumber can read it.
                record.completed = true;
                record.outcome = outcome;
                saveRecord(record);
                String id = record.callId;
                String reason = outcome == 1
                        ? "IDLE_MISSED_RESOLVED"
                        : outcome == 2
                            ? "IDLE_INCOMING_COMPLETED_RESOLVED"
                            : outcome == 3
                                ? "IDLE_OUTGOING_ENDED_RESOLVED"
                                : "IDLE_OUTCOME_RESOLVED";
                return new StateEvent(id, reason, record.number, outcome);
            }
            String id = record.callId;
            String reason = stateName(phoneState) + "_DUPLICATE_IGNORED";
            return new StateEvent(id, reason, null, 0);
        }
    }

    /**
     * Iterates over a copy because deleteRecord rewrites the id index. It reads only the plaintext
     * timestamp, so nothing is decrypted here.
     */
    public final void pruneExpired() {
        long now = System.currentTimeMillis();
        HashSet<String> copy = new HashSet<>(loadRecordIds());
        for (String id : copy) {
            // Drop records with a missing, future or expired timestamp.
            long updatedAt = prefs.getLong(recordKey(id, ".updated_at"), 0L);
            if (updatedAt == 0L || now < updatedAt
                    || now - updatedAt > RECORD_RETENTION_MILLIS) {
                deleteRecord(id);
            }
        }
    }

    /**
     * Among uncompleted records for this number updated within 30 minutes, returns the most
     * recently updated one; on equal timestamps the first one seen wins.
     */
    public final CallRecord findActiveCall(String phoneNumber, long now) {
        CallRecord found = null;
        for (CallRecord cur : loadAllRecords()) {
            if (!cur.completed
                    && phoneNumber.equals(cur.number)
                    && now - cur.updatedAt <= CALL_WINDOW_MILLIS
                    && (found == null || cur.updatedAt > found.updatedAt)) found = cur;
        }
        return found;
    }

    /**
     * Like findActiveCall, but matches completed records updated within the last 15 s.
     */
    public final CallRecord findCompletedCall(String phoneNumber, long now) {
        CallRecord found = null;
        for (CallRecord cur : loadAllRecords()) {
            if (cur.completed
                    && phoneNumber.equals(cur.number)
                    && now - cur.updatedAt <= DUPLICATE_WINDOW_MILLIS
                    && (found == null || cur.updatedAt > found.updatedAt)) found = cur;
        }
        return found;
    }

    /**
     * Returns a mutable copy, because the set from getStringSet must not be modified in place.
     */
    public final HashSet<String> loadRecordIds() {
        Set<String> ids = prefs.getStringSet(RECORD_IDS_KEY, new HashSet<String>());
        return new HashSet<>(ids);
    }

    /**
     * Writes only the id index. Until saveRecord runs, loadRecord returns null for this id because
     * no ciphertext exists, so loadAllRecords skips it. Direction starts at 3. If the commit
     * fails, this throws IllegalStateException.
     */
    public final CallRecord createRecord(String phoneNumber, long now, int source) {
        CallRecord record = new CallRecord();
        record.callId = UUID.randomUUID().toString();
        record.number = phoneNumber;
        record.createdAt = now;
        record.updatedAt = now;
        record.direction = 3;
        record.source = source;
        HashSet<String> ids = loadRecordIds();
        ids.add(record.callId);
        if (prefs.edit().putStringSet(RECORD_IDS_KEY, ids).commit()) return record;
        Assert.illegalState("Call record index was not persisted.");
        return null;
    }

    /**
     * Encrypts the number and writes every field of the record in one synchronous commit.
     * Encryption or commit failure surfaces as IllegalStateException.
     */
    public final void saveRecord(CallRecord record) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(aadBytes);
            // Only the number is encrypted; the timestamps, flags and state names are stored in
            // plain text.
            byte[] ciphertext = cipher.doFinal(record.number.getBytes(StandardCharsets.UTF_8));
            String directionName;
            // Direction, source and outcome codes are stored by name. Any code outside the listed
            // cases throws before anything is written.
            switch (record.direction) {
                case 1:
                    directionName = "INCOMING";
                    break;
                case 2:
                    directionName = "OUTGOING";
                    break;
                case 3:
                    directionName = "UNKNOWN";
                    break;
                default:
                    throw new NullPointerException();
            }
            String sourceName;
            switch (record.source) {
                case 1:
                    sourceName = "PHONE_STATE";
                    break;
                case 2:
                    sourceName = "CALL_SCREENING";
                    break;
                default:
                    throw new NullPointerException();
            }
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(recordKey(record.callId, ".ciphertext"), Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .putString(recordKey(record.callId, ".iv"), Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putLong(recordKey(record.callId, ".created_at"), record.createdAt)
                    .putLong(recordKey(record.callId, ".updated_at"), record.updatedAt)
                    .putString(recordKey(record.callId, ".direction"), directionName)
                    .putBoolean(recordKey(record.callId, ".ringing"), record.ringing)
                    .putBoolean(recordKey(record.callId, ".off_hook"), record.offHook)
                    .putBoolean(recordKey(record.callId, ".completed"), record.completed)
                    .putString(recordKey(record.callId, ".source"), sourceName);
            // Outcome 0 removes the key rather than storing a name, so loadRecord reads it back as
            // 0.
            if (record.outcome == 0) {
                editor.remove(recordKey(record.callId, ".outcome"));
            } else {
                String outcomeName;
                switch (record.outcome) {
                    case 1:
                        outcomeName = "MISSED";
                        break;
                    case 2:
                        outcomeName = "INCOMING_COMPLETED";
                        break;
                    case 3:
                        outcomeName = "OUTGOING_ENDED";
                        break;
                    default:
                        throw new NullPointerException();
                }
                editor.putString(recordKey(record.callId, ".outcome"), outcomeName);
            }
            if (record.lastState == null) {
                editor.remove(recordKey(record.callId, ".last_state"));
            } else {
                editor.putString(recordKey(record.callId, ".last_state"), record.lastState);
            }
            if (!editor.commit()) throw new IllegalStateException("Encrypted call state was not persisted.");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Pending call encryption failed.", e);
        }
    }

    /**
     * Prefers the most recently updated completed record with a nonzero outcome. If there is none,
     * it falls back to the newest uncompleted record, and returns null when no records remain.
     */
    public final String getLatestResolvedId() {
        synchronized (LOCK) {
            pruneExpired();
            CallRecord best = null;
            for (CallRecord cur : loadAllRecords()) {
                if (cur.completed && cur.outcome != 0 && (best == null || cur.updatedAt > best.updatedAt)) best = cur;
            }
            if (best == null) {
                CallRecord newest = null;
                for (CallRecord cur : loadAllRecords()) {
                    if (!cur.completed && (newest == null || cur.updatedAt > newest.updatedAt)) newest = cur;
                }
                return newest != null ? newest.callId : null;
            }
            return best.callId;
        }
    }

    /**
     * Rebuilds a record from its stored keys. Missing or unparseable direction, outcome and source
     * names fall back to 3, 0 and 1.
     */
    public final CallRecord loadRecord(String id) {
        String encodedCiphertext = prefs.getString(recordKey(id, ".ciphertext"), null);
        String encodedIv = prefs.getString(recordKey(id, ".iv"), null);
        // A record from createRecord that was never saved has no ciphertext, so it reads as absent
        // here.
        if (encodedCiphertext == null || encodedIv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses the stored IV with a 128-bit tag, the default GCM tag length used when saving.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
            cipher.updateAAD(aadBytes);
            CallRecord record = new CallRecord();
            record.callId = id;
            record.number = new String(cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            record.createdAt = prefs.getLong(recordKey(id, ".created_at"), 0L);
            record.updatedAt = prefs.getLong(recordKey(id, ".updated_at"), 0L);
            String direction = prefs.getString(recordKey(id, ".direction"), null);
            try {
                record.direction = direction != null ? CallStateCodes.parseDirection(direction) : 3;
            } catch (IllegalArgumentException e) {
                record.direction = 3;
            }
            record.ringing = prefs.getBoolean(recordKey(id, ".ringing"), false);
            record.offHook = prefs.getBoolean(recordKey(id, ".off_hook"), false);
            record.completed = prefs.getBoolean(recordKey(id, ".completed"), false);
            String outcome = prefs.getString(recordKey(id, ".outcome"), null);
            try {
                record.outcome = outcome != null ? CallStateCodes.parseOutcome(outcome) : 0;
            } catch (IllegalArgumentException e) {
                record.outcome = 0;
            }
            String source = prefs.getString(recordKey(id, ".source"), null);
            try {
                record.source = source != null ? CallStateCodes.parseSource(source) : 1;
            } catch (IllegalArgumentException e) {
                record.source = 1;
            }
            record.lastState = prefs.getString(recordKey(id, ".last_state"), null);
            return record;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            deleteRecord(id);
            return null;
        }
    }

    /**
     * Returns null for a null id, an unknown or undecryptable record, or one that has not
     * completed.
     */
    public final String getCompletedNumber(String id) {
        synchronized (LOCK) {
            pruneExpired();
            CallRecord record = id != null ? loadRecord(id) : null;
            return record != null && record.completed ? record.number : null;
        }
    }

    /**
     * Returns 0 under the same conditions in which getCompletedNumber returns null.
     */
    public final int getOutcome(String id) {
        synchronized (LOCK) {
            pruneExpired();
            CallRecord record = id != null ? loadRecord(id) : null;
            return record != null && record.completed ? record.outcome : 0;
        }
    }

    /**
     * Decrypts every indexed record. The order follows the HashSet and is unspecified, and records
     * that fail to load are dropped (and deleted by loadRecord).
     */
    public final ArrayList<CallRecord> loadAllRecords() {
        ArrayList<CallRecord> records = new ArrayList<>();
        for (String id : loadRecordIds()) {
            CallRecord record = loadRecord(id);
            if (record != null) records.add(record);
        }
        return records;
    }

    public final void removeRecord(String id) {
        if (id == null) return;
        synchronized (LOCK) {
            deleteRecord(id);
        }
    }

    /**
     * Removes the id from the index together with each per-record key in a single commit; an id
     * that is not present leaves the index unchanged.
     */
    public final void deleteRecord(String id) {
        HashSet<String> ids = loadRecordIds();
        ids.remove(id);
        SharedPreferences.Editor editor = prefs.edit()
                .putStringSet(RECORD_IDS_KEY, ids);
        for (String suffix : new String[]{
                ".ciphertext",
                ".iv",
                ".created_at",
                ".updated_at",
                ".direction",
                ".ringing",
                ".off_hook",
                ".completed",
                ".outcome",
                ".source",
                ".last_state",
                ".send_claimed_at"}) {
            editor.remove(recordKey(id, suffix));
        }
        editor.commit();
    }

    /**
     * Records a call-screening event. callDirection 0 maps to incoming, 1 to outgoing, and
     * anything else leaves the direction as it is. Numbers that fail normalization are reported
     * and ignored.
     */
    public final void recordScreening(int callDirection, String incomingNumber) {
        String phoneNumber = normalizePhoneNumber(incomingNumber);
        if (phoneNumber == null) {
            Assert.reportUnsupported("Unsupported phone number.");
            return;
        }
        synchronized (LOCK) {
            pruneExpired();
            long now = System.currentTimeMillis();
            CallRecord record = findActiveCall(phoneNumber, now);
            if (record == null) {
                // A call completed within the last 15 s is not reopened by a late screening event.
                if (findCompletedCall(phoneNumber, now) != null) return;
                record = createRecord(phoneNumber, now, 2);
            }
            int direction = callDirection == 0 ? 1
                    : callDirection == 1 ? 2 : 3;
            if (direction != 3) {
                record.direction = direction;
                if (direction == 1) record.ringing = true;
            }
            // A number received first from the phone-state broadcast stays
            // authoritative even if call screening overlaps it.
            if (record.source != 1) record.source = 2;
            record.updatedAt = now;
            saveRecord(record);

            // Keep at most MAX_RECORDS records, dropping the oldest.
            ArrayList<CallRecord> all = loadAllRecords();
            while (all.size() > MAX_RECORDS) {
                // Removes the least recently updated record until the limit holds. With 10
                // records, the two oldest are deleted.
                CallRecord oldest = all.get(0);
                for (CallRecord cur : all) {
                    if (cur.updatedAt < oldest.updatedAt) oldest = cur;
                }
                deleteRecord(oldest.callId);
                all.remove(oldest);
            }
        }
    }

}
