/*
 * Pairs a Lifecycle with a growable, raw-typed list that starts empty.
 */
package unnamed;

import java.util.ArrayList;

public final class MessageBuffer {

    public final Lifecycle lifecycle;

    public final ArrayList items = new ArrayList();

    public MessageBuffer(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
