/*
 * Keeps header values in a map keyed by integer ids and sets the Content-Id under key 192, always
 * wrapped in angle brackets. The static block only encodes three string literals and keeps
 * nothing.
 */
package unnamed;

import java.util.HashMap;

public final class ContentIdHolder {
    public HashMap headers = null;
    public byte[] contentId = null;

    static {
        "from-data".getBytes();
        "attachment".getBytes();
        "inline".getBytes();
    }

    public ContentIdHolder() {
        this.headers = new HashMap();
    }

    public final void setContentId(byte[] value) {
        // Null or empty input is handed to Assert.requireFailed and nothing is stored.
        if (value == null || value.length == 0) {
            Assert.requireFailed("Content-Id may not be null or empty.");
            return;
        }
        // the value is stored wrapped in angle brackets
        if (value.length > 1 && ((char) value[0]) == '<' && ((char) value[value.length - 1]) == '>') {
            // An already bracketed value such as "<a>" is stored as the very array passed in.
            this.headers.put(Integer.valueOf(192), value);
            return;
        }
        // Otherwise a copy two bytes longer is built: "abc" becomes "<abc>", 60 and 62 being the
        // ASCII codes of '<' and '>'.
        byte[] wrapped = new byte[value.length + 2];
        wrapped[0] = 60;
        wrapped[wrapped.length - 1] = 62;
        System.arraycopy(value, 0, wrapped, 1, value.length);
        this.headers.put(Integer.valueOf(192), wrapped);
    }
}
