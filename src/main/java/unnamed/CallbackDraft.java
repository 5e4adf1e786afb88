/*
 * Immutable rule for one call action: whether it is enabled, its repeat and blocked-day counts, an
 * optional blocked time window, and the title, body and images of the message. imageCount is the
 * only value derived from these fields.
 */
package unnamed;

import java.util.List;

/**
 * One per-action callback rule, as stored by CallbackMessageStore and sent after a call. images
 * holds three content URIs, "" for an empty slot.
 */
public final class CallbackDraft {
    public final String action;
    public final boolean enabled;
    public final int repeatDays;
    public final int blockedDays;
    public final boolean blockedTimeEnabled;
    public final int blockedStart;
    public final int blockedEnd;
    public final String title;
    public final String body;
    /**
     * Stored as given; the list is not copied.
     */
    public final List<String> images;

    public CallbackDraft(String action, boolean enabled, int repeatDays, int blockedDays, boolean blockedTimeEnabled,
                         int blockedStart, int blockedEnd, String title, String body, List<String> images) {
        this.action = action;
        this.enabled = enabled;
        this.repeatDays = repeatDays;
        this.blockedDays = blockedDays;
        this.blockedTimeEnabled = blockedTimeEnabled;
        this.blockedStart = blockedStart;
        this.blockedEnd = blockedEnd;
        this.title = title;
        this.body = body;
        this.images = images;
    }

    /**
     * The number of filled image slots; more than 0 sends the draft as MMS.
     */
    public int imageCount() {
        int count = 0;
        // Null and empty slots are skipped, so ["a", "", "b"] gives 2; images itself must not be
        // null.
        for (String image : images) if (image != null && !image.isEmpty()) count++;
        return count;
    }
}
