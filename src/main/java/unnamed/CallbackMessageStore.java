/*
 * Stores callback-message settings, send history, blocked phone numbers, dispatch checkpoints and
 * a messenger session token in Android SharedPreferences. The constructor's store code picks which
 * preference file an instance wraps. Message text and image URIs are encrypted one field at a time
 * with AES-GCM under one Keystore key. The history list is encrypted as a single JSON blob under a
 * second key, blocked numbers are identified by an HMAC digest from a third key, and the session
 * token uses a fourth key with its own byte layout. History load-modify-save runs under the static
 * historyLock and checkpoint writes run under queueLock, so those sections are serialized across
 * all instances in the process.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackMessageStore {
  /**
   * The three call-outcome actions, walked by the legacy migration and by isSupportedAction;
   * "messenger_forward" is accepted by isSupportedAction but is not in this array, so the
   * migration loop never copies a flag for it.
   */
  public static final String[] kinds = new String[] {"missed", "incoming", "outgoing"};
  /**
   * The same key name "entries" also holds the blocked-phone list in loadBlockedPhones; the two do
   * not collide only because history lives in store 1 and blocked phones in store 3.
   */
  private static final String history_key = "entries";
  /**
   * Static, so every instance shares it; recordDispatch and updateHistory hold it across
   * loadHistory and saveHistory so that two concurrent updates cannot each save a list missing the
   * other's change.
   */
  public static final Object historyLock = new Object();
  /**
   * Static lock around checkpoint reads and writes in the dispatch-state file.
   */
  public static final Object queueLock = new Object();
  /**
   * Fixed by the constructor; every instance method reads and writes only this file, so calling a
   * method on an instance built for a different store reads unrelated keys.
   */
  public final SharedPreferences prefs;

  // The store argument selects which preference file this instance wraps.
  public CallbackMessageStore(Context context, byte store) {
    // Store codes: 1 is history, 2 is message settings with a one-time migration, 3 is blocked
    // phones, 4 is the session, and any other value, including 0, is dispatch state holding
    // checkpoints and the installation id. Stores 3 and 4 open the file through the given context,
    // the others through the application context.
    switch (store) {
      case 1:
        prefs = context.getApplicationContext().getSharedPreferences("callback_message_history_v1", Context.MODE_PRIVATE);
        return;
      case 2:
        {
          prefs = context.getApplicationContext().getSharedPreferences("callback_messages_v2", Context.MODE_PRIVATE);
          // The flag is written in the same commit as the copied values, so if that commit fails
          // neither is kept and the migration runs again on the next construction.
          if (!prefs.getBoolean("legacy_enabled_migrated", false)) {
            SharedPreferences legacy = context.getApplicationContext().getSharedPreferences("callback_rules_v1", Context.MODE_PRIVATE);
            SharedPreferences.Editor migration = prefs.edit();
            for (int i = 0; i < kinds.length; i++) {
              String action = kinds[i];
              // Copies the legacy boolean stored under the bare action name into "action.enabled"
              // only when the new file has no value yet, so a newer choice is never overwritten;
              // for example legacy "missed"=true with no "missed.enabled" becomes
              // "missed.enabled"=true.
              if (legacy.contains(action) && !prefs.contains(key(action, "enabled"))) {
                migration.putBoolean(key(action, "enabled"), legacy.getBoolean(action, false));
              }
            }
            migration.putBoolean("legacy_enabled_migrated", true).commit();
          }
          return;
        }
      case 3:
        prefs = context.getSharedPreferences("callback_blocked_phone_v1", Context.MODE_PRIVATE);
        return;
      case 4:
        prefs = context.getSharedPreferences("somssi_secure_session_v1", Context.MODE_PRIVATE);
        return;
      default:
        prefs = context.getApplicationContext().getSharedPreferences("callback_dispatch_state_v1", Context.MODE_PRIVATE);
        return;
    }
  }

  /**
   * Builds the per-action preference key, e.g. key("missed", "title") gives "missed.title";
   * loadSettings depends on this "action." prefix when it wipes an action's keys.
   */
  public static String key(String action, String field) {
    return action + "." + field;
  }

  /**
   * Returns quietly for a supported action; otherwise reports through AppLog.argumentError.
   */
  public static void requireValidAction(String action) {
    if (isSupportedAction(action)) {
      return;
    }
    AppLog.argumentError("Unsupported callback message action.");
  }

  /**
   * Null-safe; accepts the three kinds plus "messenger_forward".
   */
  public static boolean isSupportedAction(String action) {
    if (action == null) return false;
    if ("messenger_forward".equals(action)) return true;
    for (int i = 0; i < kinds.length; i++) if (kinds[i].equals(action)) return true;
    return false;
  }

  /**
   * Korean display label; after the three explicit checks the final branch covers "outgoing", the
   * only supported action left.
   */
  public static String actionLabel(String action) {
    requireValidAction(action);
    if ("messenger_forward".equals(action)) return "메신저 내용 전달";
    return "missed".equals(action)
        ? "부재중"
        : "incoming".equals(action) ? "통화완료(수신)" : "통화완료(발신)";
  }

  /**
   * Korean status label; any value other than the five listed, including null, gets the final
   * failure label.
   */
  public static String statusLabel(String status) {
    if ("REQUESTED".equals(status)) return "발송 준비";
    if ("ACCEPTED".equals(status)) return "통신사 요청 완료";
    if ("SENT".equals(status)) return "발송됨";
    if ("DELIVERED".equals(status)) return "수신 확인";
    if ("DELIVERY_UNCONFIRMED".equals(status)) return "수신 확인 안 됨";
    return "발송 실패";
  }

  /**
   * Trims before checking, so "  hi  " becomes "hi", and a whitespace-only value becomes empty and
   * is rejected; the length is counted in UTF-16 chars, e.g. maxLength 40 allows at most 40.
   */
  public static String sanitizeText(int maxLength, String value, String field) {
    String text = value == null ? "" : value.trim();
    if (text.isEmpty() || text.length() > maxLength) {
      AppLog.argumentError(field + " length is invalid.");
      return null;
    }
    return text;
  }

  /**
   * The AAD binds each ciphertext to its action and field, so a value copied under another key,
   * such as missed.title into incoming.title, fails GCM authentication when read. The output is
   * "v1:<iv>:<ciphertext>" in Base64, whose alphabet has no ':', so readEncryptedSetting can split
   * on it.
   */
  public static String encryptContent(String action, String field, String plaintext) {
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed because the key requires randomized encryption; the cipher generates a
      // fresh IV, which is read back with getIV for storage.
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, messageKey());
      cipher.updateAAD(("somssi-callback-message-v2:" + action + "." + field).getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
      return "v1:"
          + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
          + ":"
          + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (GeneralSecurityException error) {
      // Unchecked, so saveSettings passes the failure to its caller without committing anything.
      throw new IllegalStateException("Callback content encryption failed.", error);
    }
  }

  /**
   * Creates the 256-bit AES-GCM key under its alias on first use and loads the same key on later
   * calls; losing it makes every stored setting unreadable, which loadSettings handles by
   * resetting that action.
   */
  public static SecretKey messageKey() throws GeneralSecurityException {
    java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException error) {
      throw new GeneralSecurityException("Android Keystore could not be loaded.", error);
    }
    if (keyStore.containsAlias("somssi_callback_messages_v2")) {
      return (SecretKey) keyStore.getKey("somssi_callback_messages_v2", null);
    }
    KeyGenerator keys =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    keys.init(
        new KeyGenParameterSpec.Builder(
                "somssi_callback_messages_v2",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
    return keys.generateKey();
  }

  /**
   * Uses the newer "messenger_search_guide" flag when present and otherwise falls back to
   * "include_messenger_link"; saveMessengerAccess removes the old key, so after one save only the
   * new flag is consulted.
   */
  public boolean isSearchGuideEnabled(String action) {
    requireValidAction(action);
    String searchKey = key(action, "messenger_search_guide");
    return prefs.contains(searchKey)
        ? prefs.getBoolean(searchKey, false)
        : prefs.getBoolean(key(action, "include_messenger_link"), false);
  }

  public void saveMessengerAccess(
      String action, boolean directChatEnabled, boolean searchGuideEnabled, int codeLifetimeSeconds) {
    requireValidAction(action);
    // The code lifetime must be one of the four durations accepted by isValidRepeatInterval.
    if (!isValidRepeatInterval(codeLifetimeSeconds)) {
      AppLog.argumentError("Conversation code lifetime is invalid.");
      return;
    }
    // All four edits go in one commit, so removing the old link flag and writing its replacements
    // take effect together or not at all.
    boolean saved = prefs.edit()
        .putBoolean(key(action, "messenger_direct_link"), directChatEnabled)
        .putBoolean(key(action, "messenger_search_guide"), searchGuideEnabled)
        .putInt(key(action, "conversation_code_expires_in"), codeLifetimeSeconds)
        .remove(key(action, "include_messenger_link"))
        .commit();
    if (!saved) AppLog.stateError("Messenger access settings were not persisted.");
  }

  /**
   * Always returns a usable draft: stored values when they decrypt and validate, otherwise
   * built-in defaults after clearing the action's stored keys.
   */
  public CallbackDraft loadSettings(String action) {
    requireValidAction(action);
    requireValidAction(action);
    String defaultTitle;
    String defaultBody;
    // "messenger_forward" and "outgoing" both take the last branch's default text.
    if ("missed".equals(action)) {
      defaultTitle = "부재중 전화 안내";
      defaultBody = "안녕하세요. 전화를 받지 못했습니다. 확인 후 연락드리겠습니다.";
    } else if ("incoming".equals(action)) {
      defaultTitle = "통화 감사 안내";
      defaultBody = "안녕하세요. 통화해 주셔서 감사합니다. 필요한 내용을 확인해 안내드리겠습니다.";
    } else {
      defaultTitle = "통화 후 안내";
      defaultBody = "안녕하세요. 방금 통화드린 내용과 관련해 안내드립니다.";
    }
    // Defaults: enabled only for missed and incoming, repeat 0, no blocked weekdays, quiet hours
    // on from 22:00 to 08:00 as minutes of day (1320 and 480), and three empty image slots.
    CallbackDraft defaults =
        new CallbackDraft(
            action,
            "missed".equals(action) || "incoming".equals(action),
            0,
            0,
            true,
            22 * 60,
            8 * 60,
            defaultTitle,
            defaultBody,
            Collections.unmodifiableList(Arrays.asList("", "", "")));

    try {
      List<String> images = new ArrayList<>(3);
      // Image slots are stored as image_0 to image_2, each its own ciphertext and AAD, and each
      // defaults to "" when absent.
      for (int i = 0; i < 3; i++) images.add(readEncryptedSetting(action, "image_" + i, ""));
      // Stored values go back through validateSettings, so out-of-range numbers or bad URIs in the
      // file are handled the same way as on save.
      return validateSettings(
          new CallbackDraft(
              action,
              prefs.getBoolean(key(action, "enabled"), defaults.enabled),
              prefs.getInt(key(action, "repeat_days"), defaults.repeatDays),
              prefs.getInt(key(action, "blocked_days"), defaults.blockedDays),
              prefs.getBoolean(key(action, "blocked_time_enabled"), defaults.blockedTimeEnabled),
              prefs.getInt(key(action, "blocked_start"), defaults.blockedStart),
              prefs.getInt(key(action, "blocked_end"), defaults.blockedEnd),
              readEncryptedSetting(action, "title", defaults.title),
              readEncryptedSetting(action, "body", defaults.body),
              images));
    } catch (IllegalArgumentException | IllegalStateException error) {
      // Reset path: removes every key starting with "action.", including enabled and the messenger
      // access keys; the trailing dot keeps "missed." from matching other prefixes. A lost key or
      // corrupted ciphertext therefore wipes only that action's settings.
      requireValidAction(action);
      SharedPreferences.Editor reset = prefs.edit();
      String prefix = action + ".";
      for (String key : prefs.getAll().keySet()) {
        if (key.startsWith(prefix)) reset.remove(key);
      }
      reset.commit();
      return defaults;
    }
  }

  /**
   * Validates before writing, so the stored values are the trimmed ones returned by
   * validateSettings. Empty image slots are still encrypted, so reading one back gives "" from
   * decryption rather than from the default.
   */
  public void saveSettings(CallbackDraft input) {
    CallbackDraft rule = validateSettings(input);
    SharedPreferences.Editor editor =
        prefs.edit()
            .putBoolean(key(rule.action, "enabled"), rule.enabled)
            .putInt(key(rule.action, "repeat_days"), rule.repeatDays)
            .putInt(key(rule.action, "blocked_days"), rule.blockedDays)
            .putBoolean(key(rule.action, "blocked_time_enabled"), rule.blockedTimeEnabled)
            .putInt(key(rule.action, "blocked_start"), rule.blockedStart)
            .putInt(key(rule.action, "blocked_end"), rule.blockedEnd)
            .putString(key(rule.action, "title"), encryptContent(rule.action, "title", rule.title))
            .putString(key(rule.action, "body"), encryptContent(rule.action, "body", rule.body));
    for (int i = 0; i < 3; i++) {
      String field = "image_" + i;
      editor.putString(key(rule.action, field), encryptContent(rule.action, field, rule.images.get(i)));
    }
    // A single commit covers every field, so a failure leaves the previous settings intact.
    if (!editor.commit()) AppLog.stateError("Callback message settings were not persisted.");
  }

  /**
   * Ranges: repeatDays 0 to 30, blockedDays a 7-bit weekday mask 0 to 127 (127 has all seven bits
   * set), and blockedStart and blockedEnd as minutes of day from 0 to 1439, which is 23:59.
   * Returns a new draft holding trimmed text and image URIs; the input is not modified.
   */
  public static CallbackDraft validateSettings(CallbackDraft rule) {
    requireValidAction(rule.action);
    if (rule.repeatDays < 0 || rule.repeatDays > 30) {
      AppLog.argumentError("Repeat interval must be every time or 1 to 30 days.");
      return null;
    }
    if (rule.blockedDays < 0 || rule.blockedDays > 127) {
      AppLog.argumentError("Blocked weekday mask is invalid.");
      return null;
    }
    if (rule.blockedStart < 0 || rule.blockedStart > 1439) {
      AppLog.argumentError("Time must be within one day.");
      return null;
    }
    if (rule.blockedEnd < 0 || rule.blockedEnd > 1439) {
      AppLog.argumentError("Time must be within one day.");
      return null;
    }
    String title = sanitizeText(40, rule.title, "Title");
    String body = sanitizeText(2000, rule.body, "Message body");
    // Exactly three slots are required because saveSettings and loadSettings always write and read
    // image_0 to image_2.
    if (rule.images == null || rule.images.size() != 3) {
      AppLog.argumentError("Exactly three image slots are required.");
      return null;
    }
    List<String> images = new ArrayList<>(3);
    for (String i : rule.images) {
      String uri = i == null ? "" : i.trim();
      if (!uri.isEmpty() && !"content".equals(Uri.parse(uri).getScheme())) {
        AppLog.argumentError("Only private content image URIs may be stored.");
        return null;
      }
      images.add(uri);
    }
    return new CallbackDraft(
        rule.action,
        rule.enabled,
        rule.repeatDays,
        rule.blockedDays,
        rule.blockedTimeEnabled,
        rule.blockedStart,
        rule.blockedEnd,
        title,
        body,
        images);
  }

  /**
   * Accepts exactly four durations: 1800, 21600, 86400 and 259200 seconds, which are 30 minutes, 6
   * hours, 1 day and 3 days.
   */
  public static boolean isValidRepeatInterval(int seconds) {
    return seconds == 30 * 60
        || seconds == 6 * 60 * 60
        || seconds == 24 * 60 * 60
        || seconds == 3 * 24 * 60 * 60;
  }

  /**
   * A missing key yields defaultValue. A value without the "v1:" prefix or without exactly two
   * parts is logged through AppLog.stateError and yields null. Bad Base64 or a failed GCM tag
   * raises IllegalStateException, which loadSettings catches to reset the action.
   */
  public String readEncryptedSetting(String action, String field, String defaultValue) {
    String version = key(action, field);
    String encoded = prefs.getString(version, null);
    if (encoded == null) return defaultValue;
    if (!encoded.startsWith("v1:")) {
      AppLog.stateError("Unprotected callback content was rejected.");
      return null;
    }
    // substring(3) drops "v1:"; the -1 limit keeps trailing empty parts, so "v1:abc:" still counts
    // as two parts and fails in decryption instead of the count check.
    String[] parts = encoded.substring(3).split(":", -1);
    if (parts.length != 2) {
      AppLog.stateError("Protected callback content is malformed.");
      return null;
    }
    try {
      byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
      byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          messageKey(),
          new GCMParameterSpec(128, iv));
      cipher.updateAAD(("somssi-callback-message-v2:" + action + "." + field).getBytes(StandardCharsets.UTF_8));
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException error) {
      throw new IllegalStateException("Protected callback content could not be read.", error);
    }
  }

  /**
   * Strips formatting with normalizeNumber, then turns the +82 prefix into a leading 0; for
   * example "+82 10-1234-5678" becomes "+821012345678" and then "01012345678". The pattern then
   * requires 01, one of 0, 1, 6, 7, 8 or 9, and 7 or 8 more digits, so 10 or 11 digits in total.
   */
  public static String normalizePhone(String phone) {
    String normalized = PhoneNumberUtils.normalizeNumber(phone);
    if (normalized == null) {
      AppLog.argumentError("Phone number is required.");
      return null;
    }
    if (normalized.startsWith("+82")) normalized = "0" + normalized.substring(3);
    if (!normalized.matches("^01[016789][0-9]{7,8}$")) {
      AppLog.argumentError("A Korean mobile phone number is required.");
      return null;
    }
    return normalized;
  }

  /**
   * Normalizes first so that differently formatted inputs for the same number give one digest.
   * HMAC-SHA256 produces 32 bytes, which encode to 43 URL-safe Base64 characters without padding.
   */
  public static String hashPhone(String phone) {
    String normalized = normalizePhone(phone);
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(blockedPhoneKey());
      return Base64.encodeToString(
          mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (GeneralSecurityException error) {
      throw new IllegalStateException("Blocked phone protection failed.", error);
    }
  }

  /**
   * Entries lacking a digest, a phone or a positive creation time are skipped. Malformed JSON
   * returns an empty list without clearing the stored value. The result is sorted newest first.
   */
  public ArrayList<BlockedNumber> loadBlockedPhones() {
    ArrayList<BlockedNumber> result = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(prefs.getString("entries", "[]"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.optJSONObject(i);
        BlockedNumber rule = null;
        if (item != null) {
          String digest = item.optString("digest", "");
          String phone = item.optString("phone", "");
          long created = item.optLong("created", 0L);
          if (!digest.isEmpty() && !phone.isEmpty() && created > 0L) {
            rule = new BlockedNumber(digest, phone, item.optString("label", ""), created);
          }
        }
        if (rule != null) result.add(rule);
      }
    } catch (JSONException error) {
      return new ArrayList<>();
    }
    result.sort(Comparator.comparingLong((BlockedNumber entry) -> entry.created).reversed());
    return result;
  }

  /**
   * Replaces the whole stored list in one commit, keeping the order of the given list.
   */
  public void saveBlockedPhones(ArrayList<BlockedNumber> phones) {
    JSONArray array = new JSONArray();
    for (BlockedNumber phone : phones) {
      JSONObject item;
      try {
        item =
            new JSONObject()
                .put("digest", phone.digest)
                .put("phone", phone.phone)
                .put("label", phone.label)
                .put("created", phone.created);
      } catch (JSONException error) {
        throw new IllegalStateException("Blocked phone entry could not be encoded.", error);
      }
      array.put(item);
    }
    if (!prefs.edit().putString("entries", array.toString()).commit()) {
      AppLog.stateError("Blocked phone list was not persisted.");
    }
  }

  /**
   * Re-blocking a number removes its old entry by digest and re-adds it at the top with the new
   * label and time. Only the digest and a masked display form are stored, never the full number.
   */
  public void blockPhone(String phone, String label) {
    String normalized = normalizePhone(phone);
    String digest = hashPhone(normalized);
    ArrayList<BlockedNumber> phones = loadBlockedPhones();
    phones.removeIf(entry -> entry.digest.equals(digest));
    String cleanLabel = label == null ? "" : label.trim();
    if (cleanLabel.length() > 40) cleanLabel = cleanLabel.substring(0, 40);
    // Masks the middle digits: 11 digits "01012345678" become "010-****-5678", and 10 digits
    // "0111234567" become "011-***-4567".
    String display =
        normalized.length() == 11
            ? normalized.substring(0, 3) + "-****-" + normalized.substring(7)
            : normalized.substring(0, 3) + "-***-" + normalized.substring(6);
    phones.add(0, new BlockedNumber(digest, display, cleanLabel, System.currentTimeMillis()));
    // Because the loaded list is newest first and the new entry goes to index 0, keeping the first
    // 200 drops the oldest; copying detaches the result from the subList view.
    if (phones.size() > 200) phones = new ArrayList<>(phones.subList(0, 200));
    saveBlockedPhones(phones);
  }

  /**
   * Serializes every entry and encrypts the whole array as one GCM message under a fixed AAD,
   * stored as "v1:<iv>:<ciphertext>" under "entries". Callers in this file hold historyLock around
   * the load and save.
   */
  public void saveHistory(ArrayList<CallbackHistoryEntry> entries) {
    JSONArray array = new JSONArray();
    for (CallbackHistoryEntry entry : entries) {
      JSONObject item;
      try {
        item =
            new JSONObject()
                .put("id", entry.id)
                .put("action", entry.action)
                .put("kind", entry.kind)
                .put("destination", entry.destination)
                .put("title", entry.title)
                .put("status", entry.status)
                .put("code", entry.code)
                .put("parts", entry.parts)
                .put("sent", entry.sent)
                .put("delivered", entry.delivered)
                .put("created", entry.created)
                .put("updated", entry.updated);
      } catch (JSONException error) {
        throw new IllegalStateException("Callback history JSON could not be created.", error);
      }
      array.put(item);
    }
    String encoded = array.toString();
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, historyKey());
      cipher.updateAAD("somssi-callback-message-history-v1".getBytes(StandardCharsets.UTF_8));
      byte[] ciphertext = cipher.doFinal(encoded.getBytes(StandardCharsets.UTF_8));
      encoded =
          "v1:"
              + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
              + ":"
              + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    } catch (GeneralSecurityException error) {
      throw new IllegalStateException("Callback history encryption failed.", error);
    }
    if (!prefs.edit().putString("entries", encoded).commit()) AppLog.stateError("Callback message history was not persisted.");
  }

  /**
   * Same create-or-load pattern as messageKey but under a separate alias, so history and settings
   * ciphertexts cannot be decrypted with each other's key.
   */
  public static SecretKey historyKey() throws GeneralSecurityException {
    java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException error) {
      throw new GeneralSecurityException("Android Keystore could not be loaded.", error);
    }
    if (keyStore.containsAlias("somssi_callback_message_history_v1")) {
      return (SecretKey) keyStore.getKey("somssi_callback_message_history_v1", null);
    }
    KeyGenerator keys =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    keys.init(
        new KeyGenParameterSpec.Builder(
                "somssi_callback_message_history_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
    return keys.generateKey();
  }

  /**
   * An HMAC-SHA256 key usable only for signing; while it exists, the same number always gives the
   * same digest on this device, which blockPhone relies on to find duplicates.
   */
  public static SecretKey blockedPhoneKey() throws GeneralSecurityException {
    java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException error) {
      throw new GeneralSecurityException("Android Keystore could not be loaded.", error);
    }
    if (keyStore.containsAlias("somssi_callback_blocked_phone_hmac_v1")) {
      return (SecretKey) keyStore.getKey("somssi_callback_blocked_phone_hmac_v1", null);
    }
    KeyGenerator keys =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
    keys.init(
        new KeyGenParameterSpec.Builder(
                "somssi_callback_blocked_phone_hmac_v1", KeyProperties.PURPOSE_SIGN)
            .build());
    return keys.generateKey();
  }

  /**
   * Mirrors the settings format check: a wrong prefix or part count is logged and yields null,
   * while bad Base64 or a failed tag becomes IllegalStateException.
   */
  public static String decryptHistory(String encoded) {
    if (!encoded.startsWith("v1:")) {
      AppLog.stateError("Unprotected callback history was rejected.");
      return null;
    }
    String[] parts = encoded.substring(3).split(":", -1);
    if (parts.length != 2) {
      AppLog.stateError("Protected history is malformed.");
      return null;
    }
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          historyKey(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      cipher.updateAAD("somssi-callback-message-history-v1".getBytes(StandardCharsets.UTF_8));
      return new String(
          cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
          StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException error) {
      throw new IllegalStateException("Protected history could not be read.", error);
    }
  }

  /**
   * No stored value yields an empty list. Any decryption or JSON failure deletes the stored
   * history and returns empty, so a lost key or corrupt blob starts a fresh history. Items for
   * which fromJson returns null are dropped.
   */
  public ArrayList<CallbackHistoryEntry> loadHistory() {
    String encoded = prefs.getString(history_key, null);
    if (encoded == null) return new ArrayList<>();
    try {
      JSONArray array = new JSONArray(decryptHistory(encoded));
      ArrayList<CallbackHistoryEntry> result = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        CallbackHistoryEntry item = CallbackHistoryEntry.fromJson(array.getJSONObject(i));
        if (item != null) result.add(item);
      }
      return result;
    } catch (IllegalStateException | JSONException error) {
      prefs.edit().remove(history_key).commit();
      return new ArrayList<>();
    }
  }

  public void recordDispatch(
      String attemptId,
      String action,
      String type,
      String phone,
      String title,
      int planned,
      long timestamp) {
    // Invalid input is ignored without logging: the action must be supported, the type must be
    // SMS, LMS or MMS, the id must be non-empty, at least one part must be planned and the
    // timestamp must be positive.
    if (!isSupportedAction(action)
        || (!"SMS".equals(type) && !"LMS".equals(type) && !"MMS".equals(type))
        || attemptId == null
        || attemptId.isEmpty()
        || planned < 1
        || timestamp <= 0) return;
    synchronized (historyLock) {
      ArrayList<CallbackHistoryEntry> entries = loadHistory();
      // Replacing any entry with the same id makes a retried attempt overwrite its record instead
      // of duplicating it.
      entries.removeIf(entry -> entry.id.equals(attemptId));
      // Only the last four digits are kept, e.g. "010-1234-5678" becomes "•••• 5678"; with fewer
      // than four digits or no normalizable number the placeholder label stays.
      String destination = "번호 비공개";
      String normalized = PhoneNumberUtils.normalizeNumber(phone);
      if (normalized != null) {
        String digits = normalized.replaceAll("[^0-9]", "");
        if (digits.length() >= 4) destination = "•••• " + digits.substring(digits.length() - 4);
      }
      String safeTitle = title == null ? "" : title.trim();
      if (safeTitle.length() > 40) safeTitle = safeTitle.substring(0, 40);
      // New entries start as REQUESTED with code QUEUED and no parts sent or delivered, created
      // and updated at the same time.
      entries.add(
          new CallbackHistoryEntry(
              attemptId,
              action,
              type,
              destination,
              safeTitle,
              "REQUESTED",
              "QUEUED",
              planned,
              0,
              0,
              timestamp,
              timestamp));
      // Sorted newest first so that trimming to 100 from the end drops the oldest entries.
      entries.sort(Comparator.comparingLong((CallbackHistoryEntry entry) -> entry.created).reversed());
      while (entries.size() > 100) entries.remove(entries.size() - 1);
      saveHistory(entries);
    }
  }

  /**
   * Finds the entry by id, advances the counts, picks the status, saves and returns the updated
   * entry; returns null when the id is absent or the input is invalid. Each sent or delivered flag
   * counts one more part, capped at parts: with parts 3, sent 2 and sent=true the count becomes 3.
   */
  public CallbackHistoryEntry updateHistory(
      String attemptId, String status, String code, boolean sent, boolean delivered, long timestamp) {
    if (attemptId == null || attemptId.isEmpty() || timestamp <= 0L) return null;
    synchronized (historyLock) {
      ArrayList<CallbackHistoryEntry> entries = loadHistory();
      for (int i = 0; i < entries.size(); i++) {
        CallbackHistoryEntry entry = entries.get(i);
        if (!attemptId.equals(entry.id)) continue;
        int sentParts = sent ? Math.min(entry.parts, entry.sent + 1) : entry.sent;
        int deliveredParts = delivered ? Math.min(entry.parts, entry.delivered + 1) : entry.delivered;
        String nextStatus = status;
        // A carrier acceptance only replaces the initial requested state.
        if ("ACCEPTED".equals(status) && !"REQUESTED".equals(entry.status)) nextStatus = entry.status;
        // With no explicit status, the status is derived from the counts: all parts delivered
        // gives DELIVERED, all sent gives SENT, and otherwise the current status is kept.
        if (nextStatus == null) {
          if (deliveredParts >= entry.parts) {
            nextStatus = "DELIVERED";
          } else if (sentParts >= entry.parts) {
            nextStatus = "SENT";
          } else {
            nextStatus = entry.status;
          }
        }
        // The code must be an uppercase letter followed by up to 63 uppercase letters, digits or
        // underscores, at most 64 characters in total; anything else is stored as "UNKNOWN".
        CallbackHistoryEntry updated =
            new CallbackHistoryEntry(
                entry.id,
                entry.action,
                entry.kind,
                entry.destination,
                entry.title,
                nextStatus,
                code.matches("^[A-Z][A-Z0-9_]{0,63}$") ? code : "UNKNOWN",
                entry.parts,
                sentParts,
                deliveredParts,
                entry.created,
                timestamp);
        entries.set(i, updated);
        saveHistory(entries);
        return updated;
      }
      return null;
    }
  }

  /**
   * Generated once as a random UUID. apply updates the in-memory preferences at once, so later
   * reads return the same id before the disk write finishes.
   */
  public synchronized String getInstallationId() {
    String installationId = prefs.getString("installation_id", null);
    if (installationId != null) return installationId;
    installationId = java.util.UUID.randomUUID().toString();
    prefs.edit().putString("installation_id", installationId).apply();
    return installationId;
  }

  /**
   * The key is attemptId followed directly by checkpoint, so the checkpoint must include its
   * leading dot, as in ".main_queued", to match what clearDispatchCheckpoints and isMainQueued
   * look for. A failed commit throws, so a caller cannot go on as though the checkpoint were
   * recorded.
   */
  public void markCheckpoint(String attemptId, String checkpoint) {
    if (attemptId == null || attemptId.isEmpty()) {
      AppLog.argumentError("A UUID attempt id is required.");
      return;
    }
    try {
      UUID.fromString(attemptId);
    } catch (IllegalArgumentException error) {
      AppLog.argumentError("A UUID attempt id is required.");
      return;
    }
    synchronized (queueLock) {
      if (!prefs.edit().putBoolean(attemptId + checkpoint, true).commit()) {
        throw new IllegalStateException("Dispatch checkpoint could not be persisted.");
      }
    }
  }

  /**
   * A null or non-UUID id is ignored without logging; only the ".main_queued" and ".code_queued"
   * checkpoints are removed.
   */
  public void clearDispatchCheckpoints(String attemptId) {
    if (attemptId == null) return;
    try {
      UUID.fromString(attemptId);
    } catch (IllegalArgumentException error) {
      return;
    }
    synchronized (queueLock) {
      prefs.edit().remove(attemptId + ".main_queued").remove(attemptId + ".code_queued").commit();
    }
  }

  /**
   * Returns false for a null or non-UUID id instead of reading a key built from it.
   */
  public boolean isMainQueued(String attemptId) {
    synchronized (queueLock) {
      boolean valid = attemptId != null;
      if (valid) {
        try {
          UUID.fromString(attemptId);
        } catch (IllegalArgumentException error) {
          valid = false;
        }
      }
      return valid && prefs.getBoolean(attemptId + ".main_queued", false);
    }
  }

  /**
   * Removes both the access token and the pending authorization fields; apply writes in the
   * background.
   */
  public void clearSession() {
    prefs.edit()
        .remove("access_token")
        .remove("access_expires_at")
        .remove("pending_state")
        .remove("pending_verifier")
        .remove("pending_created_at")
        .apply();
  }

  public synchronized void clearPendingAuth() {
    prefs.edit()
        .remove("pending_state")
        .remove("pending_verifier")
        .remove("pending_created_at")
        .apply();
  }

  public synchronized void clearAccessToken() {
    prefs.edit().remove("access_token").remove("access_expires_at").apply();
  }

  public synchronized String getAccessToken() {
    // The token is treated as expired 30 seconds early, when the expiry is at or before now +
    // 30000 ms; a missing expiry reads as 0 and is always cleared.
    if (prefs.getLong("access_expires_at", 0L) <= System.currentTimeMillis() + 30_000) {
      clearAccessToken();
      return null;
    }
    try {
      return decryptSessionValue(prefs.getString("access_token", null));
    } catch (Exception error) {
      clearSession();
      return null;
    }
  }

  // Layout: one byte nonce length, the nonce, then the GCM ciphertext.
  public static String encryptSessionValue(String value)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
          CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] nonce = cipher.getIV();
    // Size example: a 12-byte nonce and a 20-byte UTF-8 value give 36 bytes of ciphertext with the
    // 16-byte tag, so 1 + 12 + 36 = 49 bytes.
    byte[] output = new byte[1 + nonce.length + encrypted.length];
    output[0] = (byte) nonce.length;
    System.arraycopy(nonce, 0, output, 1, nonce.length);
    System.arraycopy(encrypted, 0, output, 1 + nonce.length, encrypted.length);
    return Base64.encodeToString(output, Base64.NO_WRAP);
  }

  public static String decryptSessionValue(String value)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
          CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (value == null) return null;
    byte[] input = Base64.decode(value, Base64.NO_WRAP);
    // The mask reads the length byte as unsigned; an empty input gives length 0 and fails the
    // check below.
    int noncelength = input.length == 0 ? 0 : input[0] & 0xff;
    // Requires a 12-byte nonce and more than 1 + 12 + 16 = 29 bytes, so at least one ciphertext
    // byte must follow the tag length.
    if (noncelength != 12 || input.length <= 1 + noncelength + 16) {
      AppLog.stateError("invalid_encrypted_value");
      return null;
    }
    byte[] nonce = new byte[noncelength];
    byte[] encrypted = new byte[input.length - 1 - noncelength];
    System.arraycopy(input, 1, nonce, 0, noncelength);
    System.arraycopy(input, 1 + noncelength, encrypted, 0, encrypted.length);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, sessionKey(), new GCMParameterSpec(128, nonce));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  /**
   * Unlike the other key methods, a Keystore load IOException propagates unwrapped, and no key
   * size is set, so the provider's default AES size applies.
   */
  public static SecretKey sessionKey()
      throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
          NoSuchProviderException, UnrecoverableEntryException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias("somssi_messenger_session_aes_v1")) {
      return ((KeyStore.SecretKeyEntry)
              keyStore.getEntry("somssi_messenger_session_aes_v1", null))
          .getSecretKey();
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                "somssi_messenger_session_aes_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }
}
