/*
 * Mutable holder for one call; direction, source and outcome hold the 1-based codes that
 * CallStateCodes gives.
 */
package unnamed;

/**
 * One tracked call, as PendingCallStore saves it.
 */
public final class CallRecord {
    public String callId;
    public String number;
    public long createdAt;
    public long updatedAt;
    public int direction;
    public int source;
    public int outcome;
    public boolean ringing;
    public boolean offHook;
    public boolean completed;
    public String lastState;
}
