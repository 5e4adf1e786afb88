/*
 * One connection attempt, driven by its caller in two steps. exchangeStreams opens the TCP socket
 * through the proxy. connect then wraps that socket in TLS when tls is set and builds a
 * RealConnection. Each step returns a ConnectResult with code 6 on success, or code 2 with the
 * exception after closing the socket. isReady becomes true only after connect has succeeded, and
 * handleSuccess returns that connection.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Connects to address through proxy: the TCP step, then TLS when tls is set. */
public final class ConnectPlan implements Plan {
    public final Proxy proxy;
    public final InetSocketAddress address;
    public final boolean tls;
    public Socket socket;
    public RealConnection connection;

    public ConnectPlan(Proxy proxy, InetSocketAddress address, boolean tls) {
        this.proxy = proxy;
        this.address = address;
        this.tls = tls;
    }

    @Override
    public boolean isReady() {
        return connection != null;
    }

    @Override
    public ConnectResult exchangeStreams() {
        try {
            socket = new Socket(proxy);
            socket.connect(address);
            return new ConnectResult(this, null, 6);
        } catch (IOException e) {
            cancel();
            return new ConnectResult(this, e, 2);
        }
    }

    @Override
    public ConnectResult connect() {
        try {
            if (tls) {
                String host = address.getHostString();
                // The autoClose flag is true, so closing the SSL socket also closes the TCP socket
                // beneath it.
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, address.getPort(), true);
                // The field is replaced before the handshake, so if the handshake fails, cancel
                // closes the SSL socket and, through it, the TCP socket.
                socket = sslSocket;
                sslSocket.startHandshake();
                // The handshake checks the certificate chain; this separate check ties the
                // certificate to the requested host and fails the step with code 2 if they differ.
                if (!CertificateHostnameVerifier.INSTANCE.verify(host, sslSocket.getSession())) throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }
            connection = new RealConnection(socket);
            return new ConnectResult(this, null, 6);
        } catch (IOException e) {
            cancel();
            return new ConnectResult(this, e, 2);
        }
    }

    @Override
    public RealConnection handleSuccess() {
        return connection;
    }

    @Override
    public void cancel() {
        // The null check covers a plan canceled before exchangeStreams created a socket.
        if (socket != null) Closeables.closeQuietly(socket);
    }

    /** A fresh copy of this plan, for a plan canceled while it raced. */
    @Override
    public Plan retry() {
        return new ConnectPlan(proxy, address, tls);
    }
}
