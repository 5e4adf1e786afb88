/*
 * Tests an SSLSocket, then builds a SocketPlatform for a socket that matched.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

/** Picks the sockets a platform adapter serves and makes that adapter. */
public interface SocketSelector {
    boolean matchesSocket(SSLSocket sslSocket);

    SocketPlatform createDelegate(SSLSocket sslSocket) throws NoSuchMethodException;
}
