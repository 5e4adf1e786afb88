/*
 * Runs on the main thread after a socket event and does nothing if the controller has moved on
 * since: both the generation and the conversation id must still match. Kind 0 syncs messages again
 * from position 0, and kind 1 clears the controller's socket reference.
 */
package unnamed;

import java.util.ArrayList;

// Kind 0: the realtime socket opened, so the conversation is synced again and acknowledged. Kind 1: it closed.
public final class ReadyTask implements Runnable {
    public final ResponseContext holder;
    public final int generation;
    public final byte kind;

    public ReadyTask(ResponseContext holder, int generation, byte kind) {
        this.holder = holder;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChatManager controller = holder.target;
        // Events from an older socket are ignored, so a close from generation 3 that arrives after
        // generation 4 has opened does not clear the new socket.
        if (generation != controller.generation || !holder.conversationId.equals(controller.conversationId)) {
            return;
        }
        if (kind == 0) {
            controller.syncMessages(controller.conversationId, 0L, new ArrayList<>());
        } else {
            controller.webSocket = null;
        }
    }
}
