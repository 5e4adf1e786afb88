/*
 * Exposes a connection's read end, its write end and a way to cancel it.
 */
package unnamed;

/** A connected socket seen as a source, a sink and a cancel hook. */
public interface StreamSocket {
    RawSink sink();

    RawSource source();

    void cancel();
}
