package unnamed;

/**
 * Owner of a saved-state provider.
 */
public final class StateOwner {
}
