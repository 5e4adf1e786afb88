/*
 * Declares no state and exposes one shared instance as INSTANCE.
 */
package unnamed;

public final class SharedInstance implements Dispatchable {
    public static final SharedInstance INSTANCE = new SharedInstance();
}
