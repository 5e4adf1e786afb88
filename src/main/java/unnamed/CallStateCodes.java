/*
 * Turns stored names into 1-based codes by their position in a fixed list, and outcome codes into
 * rule actions.
 */
package unnamed;

/**
 * Maps the stored names of PendingCallStore back to its codes. Unknown names throw
 * IllegalArgumentException.
 */
public final class CallStateCodes {

    /**
     * Outcome 1, 2 or 3 gives the rule action "missed", "incoming" or "outgoing".
     */
    public static String describe(int outcome) {
        // Codes start at 1, so outcome 1 reads index 0.
        return CallbackMessageStore.kinds[outcome - 1];
    }

    public static int parseDirection(String name) {
        return code(name, "INCOMING", "OUTGOING", "UNKNOWN");
    }

    public static int parseOutcome(String name) {
        return code(name, "MISSED", "INCOMING_COMPLETED", "OUTGOING_ENDED");
    }

    public static int parseSource(String name) {
        return code(name, "PHONE_STATE", "CALL_SCREENING");
    }

    private static int code(String name, String... names) {
        // The match is exact and case-sensitive: parseOutcome("OUTGOING_ENDED") gives 3, and a
        // null name throws.
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i + 1;
        throw new IllegalArgumentException("Unknown call state name: " + name);
    }
}
