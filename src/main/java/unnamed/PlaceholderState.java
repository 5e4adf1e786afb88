/*
 * An empty SessionState subclass that adds no fields or behaviour.
 */
package unnamed;

public final class PlaceholderState extends SessionState {}
