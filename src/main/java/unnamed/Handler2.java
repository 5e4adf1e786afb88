package unnamed;

/**
 * Subclasses implement handle to react to the removal of a Node.
 */
public abstract class Handler2 {
	public abstract void handle(Node node);
}
