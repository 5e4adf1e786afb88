/*
 * Orders a server's certificates into a path from the leaf toward a trust anchor held in a
 * TrustAnchorIndex. It throws SSLPeerUnverifiedException when no trusted certificate signs the
 * path. Each step first looks for a trusted CA whose subject is the current certificate's issuer,
 * then for a signer among the remaining presented certificates. Presented certificates that sign
 * nothing in the path are left out. Equality and hash depend only on the index.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

public final class TrustChainBuilder extends MessageSender {

    public final TrustAnchorIndex trustRootIndex;

    public TrustChainBuilder(TrustAnchorIndex trustAnchorIndex) {
        this.trustRootIndex = trustAnchorIndex;
    }

    // True if toVerify was issued and signed by signingCert, and signingCert may sign that many intermediates.
    public static boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert, int minIntermediates) {
        if (ValueEquality.areEqual(toVerify.getIssuerDN(), signingCert.getSubjectDN())
                && signingCert.getBasicConstraints() >= minIntermediates) {
            try {
                toVerify.verify(signingCert.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
        return false;
    }

    // Builds the chain from the leaf up to a trusted root, using at most 9 signing steps.
    @Override
    public List clean(String hostname, List chain) {
        try {
            // The input is copied, so removing used certificates leaves the caller's list alone.
            // The first entry is the leaf, and an empty list throws NoSuchElementException, which
            // passes through the outer catch.
            ArrayDeque queue = new ArrayDeque<>(chain);
            ArrayList result = new ArrayList<>();
            result.add(queue.removeFirst());
            boolean foundTrustedCertificate = false;
            for (int step = 0; step < 9; step++) {
                X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
                X500Principal issuer = toVerify.getIssuerX500Principal();
                // Candidates are looked up by the issuer's X.500 name; the first whose key
                // verifies the signature is taken, and one that fails is skipped.
                Set caCerts = (Set) trustRootIndex.subjectToCaCerts.get(issuer);
                X509Certificate trustedCert = null;
                if (caCerts != null) {
                    for (Object candidate : caCerts) {
                        X509Certificate caCert = (X509Certificate) candidate;
                        try {
                            toVerify.verify(caCert.getPublicKey());
                        } catch (Exception e) {
                            continue;
                        }
                        trustedCert = caCert;
                        break;
                    }
                }
                if (trustedCert == null) {
                    Iterator iterator = queue.iterator();
                    X509Certificate signingCert = null;
                    while (iterator.hasNext()) {
                        X509Certificate candidate = (X509Certificate) iterator.next();
                        // The third argument counts certificates above the leaf so far; e.g. with
                        // the leaf and one intermediate in the result, a signer needs a basic
                        // constraint of at least 1.
                        if (verifySignature(toVerify, candidate, result.size() - 1)) {
                            signingCert = candidate;
                            break;
                        }
                    }
                    if (signingCert == null) {
                        // With no signer among the presented certificates, the path so far is
                        // returned only if a trusted CA was met on an earlier step; otherwise the
                        // chain is rejected.
                        if (!foundTrustedCertificate) {
                            throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed "
                                    + toVerify);
                        }
                        return result;
                    }
                    // Removing the signer from the deque means each presented certificate is used
                    // at most once, so a loop of certificates cannot repeat.
                    iterator.remove();
                    result.add(signingCert);
                } else {
                    // A trusted certificate equal to a lone leaf is not added twice; in every
                    // other case it joins the path.
                    if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                        result.add(trustedCert);
                    }
                    // A self-signed trusted certificate ends the path as a root, with size - 2
                    // counting the certificates below it. Otherwise the loop goes on to find its
                    // issuer, and the flag lets a later dead end still return the path.
                    if (verifySignature(trustedCert, trustedCert, result.size() - 2)) {
                        return result;
                    }
                    foundTrustedCertificate = true;
                }
            }
            // After 9 steps without a self-signed trust anchor the chain is rejected as too long,
            // even if a trusted certificate was found along the way.
            throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
        } catch (Throwable thrown) {
            // Every throwable leaves unchanged through sneakyThrow, so callers get
            // SSLPeerUnverifiedException itself although clean declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || ((obj instanceof TrustChainBuilder) && ValueEquality.areEqual(((TrustChainBuilder) obj).trustRootIndex, this.trustRootIndex));
    }

    @Override
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
