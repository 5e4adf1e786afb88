/*
 * Groups CA certificates by subject principal, keeping the order in which subjects were first
 * seen.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Trusted CA certificates by subject. */
public final class TrustAnchorIndex {
    public final Map subjectToCaCerts = new LinkedHashMap();

    public TrustAnchorIndex(X509Certificate... caCerts) {
        for (X509Certificate caCert : caCerts) {
            Set set = (Set) subjectToCaCerts.get(caCert.getSubjectX500Principal());
            // Several certificates can share a subject, so each subject maps to a set, and a
            // certificate given twice is stored once by equals.
            if (set == null) subjectToCaCerts.put(caCert.getSubjectX500Principal(), set = new LinkedHashSet());
            set.add(caCert);
        }
    }
}
