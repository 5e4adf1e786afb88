/*
 * A contract with two operations: execute yields a RealConnection, and getClient yields the
 * PlanProvider.
 */
package unnamed;

/** Finds a connection for an exchange. */
public interface ConnectionSource {
    RealConnection execute();

    PlanProvider getClient();
}
