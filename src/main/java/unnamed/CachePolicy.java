/*
 * A stateless policy; DEFAULT is its only shared instance.
 */
package unnamed;

public final class CachePolicy {
    public static final CachePolicy DEFAULT = new CachePolicy();
}
