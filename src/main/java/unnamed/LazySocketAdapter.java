/*
 * Waits to create the real TLS SocketPlatform until the selector first matches a socket, then
 * forwards TLS setup and ALPN protocol lookup to it.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public final class LazySocketAdapter implements SocketPlatform {
    public final SocketSelector selector;
    public SocketPlatform delegate;

    public LazySocketAdapter(SocketSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {
        return selector.matchesSocket(sslSocket);
    }

    @Override
    public void configureTls(SSLSocket sslSocket, String hostname, List<Protocol> protocols) throws IOException, NoSuchMethodException {
        final SocketPlatform selectedDelegate = resolveDelegate(sslSocket);
        if (selectedDelegate != null) {
            selectedDelegate.configureTls(sslSocket, hostname, protocols);
        }
    }

    /**
     * Claims ALPN support even before any delegate exists.
     */
    @Override
    public boolean supportsAlpn() {
        return true;
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) throws NoSuchMethodException {
        final SocketPlatform selectedDelegate = resolveDelegate(sslSocket);
        if (selectedDelegate != null) {
            return selectedDelegate.getSelectedProtocol(sslSocket);
        }
        return null;
    }

    /**
     * Synchronized so one delegate is created. Once set, it is returned for every later socket,
     * matching or not. Before that, a non-matching socket gets null, so configureTls does nothing
     * and getSelectedProtocol returns null.
     */
    public synchronized SocketPlatform resolveDelegate(SSLSocket sslSocket) throws NoSuchMethodException {
        if (delegate == null && selector.matchesSocket(sslSocket)) {
            delegate = selector.createDelegate(sslSocket);
        }
        return delegate;
    }
}
