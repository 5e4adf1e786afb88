/*
 * An immutable wrapper for one text payload that is already encoded as a ByteBlock.
 */
package unnamed;

/**
 * A text message waiting to be sent.
 */
public final class QueuedMessage {
    public final ByteBlock data;

    public QueuedMessage(ByteBlock data) {
        this.data = data;
    }
}
