package unnamed;

import java.util.function.ToLongFunction;

// Sort key of a message: kind 3 is its sequence.
public final class KeyExtractor implements ToLongFunction<Message> {
    public final byte kind;

    public KeyExtractor(byte kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(Message message) {
        return message.sequence;
    }
}
