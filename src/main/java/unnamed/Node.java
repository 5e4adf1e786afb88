/*
 * The neighbour links start null and are public and mutable, so callers relink entries by
 * assigning left and right directly.
 */
package unnamed;

/**
 * An entry of a linked map: left and right are its neighbours.
 */
public class Node {
    public Node left;
    public Node right;
}
