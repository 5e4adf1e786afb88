/*
 * A plain mutable holder of one member's fields, all kept as strings; nothing here parses or
 * validates them.
 */
package unnamed;

// A conversation member; id is the membership id.
public final class Participant {
    public String id;
    public String displayName;
    public String phone;
    public String state;
    public String inviteStatus;
    public String expiresAt;
    public String historyAccess;
}
