/*
 * Holds one shared default color, decoded once from a hex literal.
 */
package unnamed;

public abstract class Colors {
    public static final ByteString defaultColor = Protocol.decodeHex("000000ffff");
}
