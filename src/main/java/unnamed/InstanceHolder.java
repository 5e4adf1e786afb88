/*
 * Declares one shared InstanceHolder, a HolderBase, in INSTANCE.
 */
package unnamed;

public final class InstanceHolder extends HolderBase {
    public static final InstanceHolder INSTANCE = new InstanceHolder();
}
