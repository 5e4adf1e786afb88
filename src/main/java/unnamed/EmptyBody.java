/*
 * Declares a final subclass of o3 that adds no members of its own.
 */
package unnamed;

public final class EmptyBody extends o3 {
}
