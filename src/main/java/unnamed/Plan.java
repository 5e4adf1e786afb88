/*
 * The operations one connection attempt offers: a readiness check, connect and exchangeStreams
 * steps that return a ConnectResult, handleSuccess giving the RealConnection, plus cancel and
 * retry.
 */
package unnamed;

/** One attempt to connect: a TCP step, a TLS step, then the connection it made. */
public interface Plan {
    boolean isReady();

    ConnectResult exchangeStreams();

    ConnectResult connect();

    RealConnection handleSuccess();

    void cancel();

    Plan retry();
}
