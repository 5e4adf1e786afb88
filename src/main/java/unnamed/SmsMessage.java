/*
 * Holds one message's fields unchanged and writes them out as a flat JSONObject.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

// One stored SMS conversation message; toJson writes the keys SmsState.fromJson reads.
public final class SmsMessage {
    public final String id;
    public final String participantPhone;
    public final String direction;
    public final String body;
    public final String smsType;
    public final String status;
    public final String source;
    public final long createdAt;

    public SmsMessage(String id, String participantPhone, String direction, String body, String smsType, String status, String source, long createdAt) {
        this.id = id;
        this.participantPhone = participantPhone;
        this.direction = direction;
        this.body = body;
        this.smsType = smsType;
        this.status = status;
        this.source = source;
        this.createdAt = createdAt;
    }

    public JSONObject toJson() throws JSONException {
        // Several keys differ from the field names: participantPhone is written as phone, smsType
        // as kind, source as origin and createdAt as created, so renaming a key means changing the
        // reader too. A null string field is left out, because JSONObject.put with a null value
        // removes the key.
        return new JSONObject().put("id", id).put("phone", participantPhone).put("direction", direction).put("body", body)
                .put("kind", smsType).put("status", status).put("origin", source).put("created", createdAt);
    }
}
