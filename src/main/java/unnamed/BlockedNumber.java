/*
 * Immutable value holding a blocked number's fields; displayText builds the label shown in the
 * list.
 */
package unnamed;

/**
 * A blocked number: the HMAC digest that identifies it, its masked display form and an optional
 * label.
 */
public final class BlockedNumber {
    public final String digest;
    public final String phone;
    public final String label;
    public final long created;

    public BlockedNumber(String digest, String phone, String label, long created) {
        this.digest = digest;
        this.phone = phone;
        this.label = label;
        this.created = created;
    }

    public String displayText() {
        // label must not be null; an empty label gives the phone alone, otherwise the phone, a
        // middle dot and the label.
        return label.isEmpty() ? phone : phone + " · " + label;
    }
}
