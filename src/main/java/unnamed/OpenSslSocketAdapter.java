/*
 * Adapts one SSL socket class that is supplied at runtime. Each call first checks that the socket
 * is an instance of that class, then uses reflection on its public methods to turn on session
 * tickets, set the SNI hostname and the ALPN list, or later to read the negotiated protocol.
 * Sockets of any other class are left untouched.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLSocket;

/** Configures TLS on sockets of one OpenSSL socket class through its public methods. */
public final class OpenSslSocketAdapter implements SocketPlatform {
    public final Class sslSocketClass;

    public OpenSslSocketAdapter(Class sslSocketClass) {
        this.sslSocketClass = sslSocketClass;
    }

    @Override
    public boolean matchesSocket(SSLSocket socket) {
        return sslSocketClass.isInstance(socket);
    }

    @Override
    public boolean supportsAlpn() {
        // Reports ALPN as available, because configureTls always invokes setAlpnProtocols on
        // matching sockets.
        return true;
    }

    @Override
    public void configureTls(SSLSocket sslSocket, String hostname, List<Protocol> protocols) throws IOException, NoSuchMethodException {
        // A socket of another class returns here unchanged, so getMethod is only called on the
        // class the socket belongs to.
        if (!matchesSocket(sslSocket)) return;
        try {
            sslSocketClass.getMethod("setUseSessionTickets", boolean.class).invoke(sslSocket, true);
            // With a null hostname no SNI name is set, but session tickets and ALPN are still
            // configured.
            if (hostname != null) sslSocketClass.getMethod("setHostname", String.class).invoke(sslSocket, hostname);
            // SharedCallbacks.toAlpnBytes turns the protocol list into the ALPN wire bytes.
            sslSocketClass.getMethod("setAlpnProtocols", byte[].class).invoke(sslSocket, SharedCallbacks.toAlpnBytes(protocols));
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Access and invocation failures are rethrown as AssertionError, while a missing
            // method surfaces as NoSuchMethodException.
            throw new AssertionError(e);
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) throws NoSuchMethodException {
        if (!matchesSocket(sslSocket)) return null;
        try {
            byte[] protocol = (byte[]) sslSocketClass.getMethod("getAlpnSelectedProtocol").invoke(sslSocket);
            // Null means no protocol was negotiated; otherwise the bytes are read as UTF-8, so the
            // bytes 'h','2' give "h2".
            return protocol == null ? null : new String(protocol, StandardCharsets.UTF_8);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }
}
