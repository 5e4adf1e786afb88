/*
 * Checks that a TLS peer's first certificate names the host being connected to. verify refuses
 * non-ASCII hosts, then hands that certificate to matchesHostname. matchesHostname compares
 * address-shaped hosts with the certificate's IP subject alternative names and other hosts with
 * its DNS names, both fetched by getSubjectAltNames. DNS comparison adds a trailing dot to both
 * sides, lower-cases ASCII text in Locale.US and accepts a wildcard only as a leading "*." label.
 * The subject's common name is not read, so a certificate without alternative names of the needed
 * type fails.
 */
package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    /**
     * Collects the string value of every subject alternative name whose tag equals type; X.509
     * uses 2 for DNS names and 7 for IP addresses. A parse failure is treated like a certificate
     * with no such names and yields EmptyList.INSTANCE. Entries with fewer than two elements or a
     * null value are skipped.
     */
    public static List getSubjectAltNames(X509Certificate certificate, int type) {
        Collection<List<?>> collection;
        List arrayList;
        try {
            collection = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException unused) {
            collection = null;
        }
        if (collection != null) {
            arrayList = new ArrayList();
            for (List<?> list : collection) {
                Object name;
                if (list != null && list.size() >= 2 && ValueEquality.areEqual(list.get(0), Integer.valueOf(type)) && (name = list.get(1)) != null) {
                    arrayList.add((String) name);
                }
            }
        } else {
            arrayList = EmptyList.INSTANCE;
        }
        return arrayList;
    }

    // True when the UTF-8 byte length equals the char count, i.e. the string is plain ASCII.
    public static boolean isAscii(String host) {
        int length = host.length();
        int endIndex = host.length();
        long utf8Length = 0;
        if (endIndex >= 0) {
            if (endIndex <= host.length()) {
                int i = 0;
                // Sums UTF-8 byte counts: 1 below 128, 2 below 2048 and 3 outside the surrogate
                // range. A high surrogate followed by a low one counts 4 and consumes both chars;
                // any other surrogate counts 1. For "é" this gives 2 bytes against a length of 1,
                // so the result is false.
                while (i < endIndex) {
                    char charAt = host.charAt(i);
                    if (charAt < 128) {
                        utf8Length++;
                    } else if (charAt < 2048) {
                        utf8Length += 2L;
                    } else if (charAt < 55296 || charAt > 57343) {
                        utf8Length += 3L;
                    } else {
                        char next = i + 1 < endIndex ? host.charAt(i + 1) : (char) 0;
                        if (charAt <= 56319 && next >= 56320 && next <= 57343) {
                            utf8Length += 4L;
                            i += 2;
                            continue;
                        }
                        utf8Length++;
                    }
                    i++;
                }
                return length == ((int) utf8Length);
            }
            Assert.checkEndIndex("endIndex > string.length: ", endIndex, " > ", host.length());
            return false;
        }
        Assert.checkBeginIndex("endIndex < beginIndex: ", endIndex, " < 0");
        return false;
    }

    public static boolean matchesHostname(String host, X509Certificate certificate) {
        List<String> subjectAltNames;
        // Address-shaped hosts are matched only against IP entries, with HostPatterns.normalize
        // applied to both sides before comparing.
        if (((Pattern) HostPatterns.ADDRESS.pattern).matcher(host).matches()) {
            String normalize = HostPatterns.normalize(host);
            subjectAltNames = getSubjectAltNames(certificate, 7);
            if (subjectAltNames.isEmpty()) {
                return false;
            }
            for (String address : subjectAltNames) {
                if (ValueEquality.areEqual(normalize, HostPatterns.normalize(address))) {
                    return true;
                }
            }
        } else {
            // Locale.US keeps the device locale out of the lower-casing; non-ASCII hosts are
            // compared as given.
            if (isAscii(host)) {
                Locale locale = Locale.US;
                String lowerCase = host.toLowerCase(locale);
                host = lowerCase;
            }
            subjectAltNames = getSubjectAltNames(certificate, 2);
            if (subjectAltNames.isEmpty()) {
                return false;
            }
            boolean matches = false;
            for (String altName : subjectAltNames) {
                // An empty name, a leading dot or a trailing ".." on either side rejects only this
                // entry; later entries are still tried.
                if (host.length() == 0 || StringHelpers.startsWithPrefix(host, ".", false) || host.endsWith("..") || altName == null || altName.length() == 0 || StringHelpers.startsWithPrefix(altName, ".", false) || altName.endsWith("..")) {
                    matches = false;
                } else {
                    // The trailing dot makes "example.com" equal "example.com.". host keeps the
                    // dot for later entries because the variable is reassigned.
                    if (!host.endsWith(".")) {
                        host = host.concat(".");
                    }
                    if (!altName.endsWith(".")) {
                        altName = altName.concat(".");
                    }
                    if (isAscii(altName)) {
                        Locale locale2 = Locale.US;
                        String lowerCase2 = altName.toLowerCase(locale2);
                        altName = lowerCase2;
                    }
                    if (!StringSearch.contains(altName, "*")) {
                        matches = host.equals(altName);
                    } else if (!StringHelpers.startsWithPrefix(altName, "*.", false) || StringSearch.indexOf(altName, '*', 1, 4) != -1 || host.length() < altName.length() || "*.".equals(altName)) {
                        matches = false;
                    } else {
                        // A wildcard covers exactly one leftmost label.
                        String substring = altName.substring(1);
                        if (!host.endsWith(substring)) {
                            matches = false;
                        } else {
                            // length counts the host chars in front of the suffix, and no '.' may
                            // be found among them. Host "a.b.example.com." against
                            // "*.example.com." leaves "a.b", whose dot fails the match.
                            int length = host.length() - substring.length();
                            matches = length <= 0 || StringSearch.lastIndexOf(host, '.', length - 1, 4) == -1;
                        }
                    }
                }
                if (matches) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-ASCII hosts fail before the session is touched. getPeerCertificates throws an
     * SSLException subtype for an unverified peer, which also yields false.
     */
    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String host, SSLSession session) {
        if (!isAscii(host)) {
            return false;
        }
        try {
            Certificate certificate = session.getPeerCertificates()[0];
            return matchesHostname(host, (X509Certificate) certificate);
        } catch (SSLException unused) {
            return false;
        }
    }
}
