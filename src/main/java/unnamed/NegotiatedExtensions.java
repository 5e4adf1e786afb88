/*
 * Holds the outcome of a permessage-deflate handshake as three immutable flags: whether
 * compression was agreed, and whether each side resets its compression context between messages.
 */
package unnamed;

/**
 * The permessage-deflate parameters a server answered with.
 */
public final class NegotiatedExtensions {
    public final boolean perMessageDeflate;
    /**
     * When true, the client resets its deflater after each message instead of keeping the sliding
     * window, as RFC 7692 defines for this parameter.
     */
    public final boolean clientNoContextTakeover;
    public final boolean serverNoContextTakeover;

    public NegotiatedExtensions(boolean perMessageDeflate, Integer clientMaxWindowBits, boolean clientNoContextTakeover,
            Integer serverMaxWindowBits, boolean serverNoContextTakeover, boolean unknownValues) {
        this.perMessageDeflate = perMessageDeflate;
        this.clientNoContextTakeover = clientNoContextTakeover;
        this.serverNoContextTakeover = serverNoContextTakeover;
    }
}
