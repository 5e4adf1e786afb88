/*
 * A stateless MessageSender marker for the idle state, shared through INSTANCE, that prints as
 * Idle().
 */
package unnamed;

public final class IdleState extends MessageSender {

    public static final IdleState INSTANCE = new IdleState();

    @Override
    public String toString() {
        return "Idle()";
    }
}
