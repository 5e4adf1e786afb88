package unnamed;

/**
 * Subclasses implement handle to react to a HandlerEvent.
 */
public abstract class Handler2 {
	public abstract void handle(HandlerEvent event);
}
