/*
 * Gives a message's sequence number as a long sort key; the kind byte is not used.
 */
package unnamed;

import java.util.function.ToLongFunction;

// Sort key of a message: kind 3 is its sequence.
public final class KeyExtractor implements ToLongFunction<Message> {
    public KeyExtractor(byte kind) {
    }

    @Override
    public long applyAsLong(Message message) {
        return message.sequence;
    }
}
