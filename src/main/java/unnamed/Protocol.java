/*
 * Defines a fixed set of protocol constants, each wrapping its ALPN identifier; toString returns
 * that identifier so it can go straight into ALPN lists or be compared with a negotiated name. Two
 * byte helpers forward to SharedCallbacks: hex decoding into a ByteString, and UTF-8 encoding
 * copied into a ByteBlock.
 */
package unnamed;

/**
 * The protocols a connection may speak, by their ALPN names. DONE is the result of a task that
 * returns nothing.
 */
public final class Protocol {
    public static final Protocol HTTP_1_0 = new Protocol("http/1.0");
    public static final Protocol HTTP_1_1 = new Protocol("http/1.1");
    public static final Protocol HTTP_2 = new Protocol("h2");
    public static final Protocol H2_PRIOR_KNOWLEDGE = new Protocol("h2_prior_knowledge");
    public static final Protocol SPDY_3 = new Protocol("spdy/3.1");
    public static final Protocol QUIC = new Protocol("quic");
    public static final Protocol HTTP_3 = new Protocol("h3");
    public static final Object DONE = SharedCallbacks.UNIT;

    /**
     * equals is not overridden, so two Protocol objects compare equal only when they are the same
     * instance, such as a shared constant.
     */
    public final String protocolName;

    public Protocol(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public String toString() {
        return protocolName;
    }

    public static ByteString decodeHex(String hex) {
        return SharedCallbacks.decodeHex(hex);
    }

    public static ByteBlock encodeUtf8(String text) {
        // The encoded bytes' data array is wrapped in a new ByteBlock.
        return new ByteBlock(SharedCallbacks.encodeUtf8(text).data);
    }
}
