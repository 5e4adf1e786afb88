/*
 * Contract for a per-socket TLS helper: it matches sockets, configures a hostname and protocols,
 * and reads back the negotiated ALPN protocol.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public interface SocketPlatform {
	boolean matchesSocket(SSLSocket socket);

	String getSelectedProtocol(SSLSocket sslSocket) throws NoSuchMethodException;

	boolean supportsAlpn();

	void configureTls(SSLSocket sslSocket, String hostname, List<Protocol> protocols) throws IOException, NoSuchMethodException;
}
