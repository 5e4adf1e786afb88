/*
 * An immutable value whose four fields are set once in the constructor.
 */
package unnamed;

/**
 * The result of one phone-state event: the record it names, a reason, and for a resolved call the
 * number and outcome (1 missed, 2 incoming completed, 3 outgoing ended; 0 otherwise).
 */
public final class StateEvent {
    public final String recordId;
    public final String state;
    public final String phone;
    /**
     * Nothing here checks that code lies in 0 to 3 or that phone is set only for a resolved call.
     */
    public final int code;

    public StateEvent(String recordId, String state, String phone, int code) {
        this.recordId = recordId;
        this.state = state;
        this.phone = phone;
        this.code = code;
    }
}
