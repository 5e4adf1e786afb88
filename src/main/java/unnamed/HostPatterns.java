/*
 * ADDRESS matches IPv6-style or dotted-digit literals, and normalize turns a host into the form
 * used for comparison.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/** Host name helpers: IP-literal detection and canonical form. */
public final class HostPatterns {
    public static final PatternHolder ADDRESS = new PatternHolder("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    /** An IPv6 literal (bracketed or not) becomes its canonical text; other hosts are lower-cased. Null if invalid. */
    public static String normalize(String host) {
        // A host without a colon cannot be an IPv6 literal, so only lower-casing applies;
        // Locale.US avoids locale-specific case rules.
        if (!host.contains(":")) return host.toLowerCase(Locale.US);
        try {
            // Brackets are stripped first so the bare address is parsed; an unparseable host ends
            // in the catch and yields null.
            return InetAddress.getByName(host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
