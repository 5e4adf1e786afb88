/*
 * An abstract callback with one method that takes the removed Node; it holds no state, so one
 * instance can serve many removals.
 */
package unnamed;

/**
 * Subclasses implement handle to react to the removal of a Node.
 */
public abstract class NodeRemovalListener {
	public abstract void handle(Node node);
}
