/*
 * Immutable record of one callback send. fromJson rebuilds it from stored JSON, dropping records
 * whose key fields are missing and filling defaults for the rest.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One send attempt in the callback history. kind is SMS, LMS or MMS; destination is the masked
 * number; sent and delivered count parts.
 */
public final class CallbackHistoryEntry {
    public final String id;
    public final String action;
    public final String kind;
    public final String destination;
    public final String title;
    public final String status;
    public final String code;
    public final int parts;
    public final int sent;
    public final int delivered;
    public final long created;
    public final long updated;

    public CallbackHistoryEntry(String id, String action, String kind, String destination, String title, String status,
                                String code, int parts, int sent, int delivered, long created, long updated) {
        this.id = id;
        this.action = action;
        this.kind = kind;
        this.destination = destination;
        this.title = title;
        this.status = status;
        this.code = code;
        this.parts = parts;
        this.sent = sent;
        this.delivered = delivered;
        this.created = created;
        this.updated = updated;
    }

    /**
     * Reads the keys saveHistory writes. Returns null without an id, a supported action, a known
     * kind, at least one part and a positive creation time.
     */
    public static CallbackHistoryEntry fromJson(JSONObject item) {
        // An empty default means a missing id fails the check below.
        String id = item.optString("id", "");
        String action = item.optString("action", "");
        String kind = item.optString("kind", "");
        int parts = item.optInt("parts", 0);
        long created = item.optLong("created", 0L);
        // String.matches needs the whole kind to match, so "sms" or "SMSX" is rejected;
        // isSupportedAction decides which actions pass.
        if (id.isEmpty() || !CallbackMessageStore.isSupportedAction(action) || !kind.matches("SMS|LMS|MMS")
                || parts < 1 || created <= 0L) return null;
        // Missing optional keys get defaults: empty destination and title, status FAILED, code
        // UNKNOWN, zero sent and delivered, and updated equal to created. For example, created
        // 5000 with no updated gives updated 5000.
        return new CallbackHistoryEntry(id, action, kind, item.optString("destination", ""), item.optString("title", ""),
                item.optString("status", "FAILED"), item.optString("code", "UNKNOWN"), parts, item.optInt("sent", 0),
                item.optInt("delivered", 0), created, item.optLong("updated", created));
    }
}
