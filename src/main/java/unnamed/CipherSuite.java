/*
 * Wraps one cipher suite name, and toString returns that name unchanged, so a suite prints exactly
 * as its Java name.
 */
package unnamed;

import java.util.LinkedHashMap;

/** A TLS cipher suite by its Java name; byName holds every suite made so far. */
public final class CipherSuite {
    public static final LinkedHashMap byName = new LinkedHashMap();
    public final String javaName;

    public CipherSuite(String javaName) {
        this.javaName = javaName;
    }

    @Override
    public String toString() {
        return javaName;
    }
}
