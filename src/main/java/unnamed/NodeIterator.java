/*
 * Walks a chain of Nodes from next to last, following left links when direction is 0 and right
 * links otherwise. When handle reports a removed node, it moves the cursor and end marker so
 * iteration can go on.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends NodeRemovalListener implements Iterator {
    public final byte direction;
    public Node last;
    public Node next;

    public NodeIterator(Node next, Node last, byte direction) {
        this.direction = direction;
        this.last = last;
        this.next = next;
    }

    @Override
    public void handle(Node node) {
        // Removing a node that is both the cursor and the end ends the iteration.
        if (last == node && node == next) {
            next = null;
            last = null;
        }
        Node last2 = last;
        if (last2 == node) {
            // The end marker steps against the iteration direction.
            switch (direction) {
                case 0:
                    last2 = last2.right;
                    break;
                default:
                    last2 = last2.left;
                    break;
            }
            last = last2;
        }
        if (next == node) {
            next = next != last2 && last2 != null ? advance(next) : null;
        }
    }

    public Node advance(Node node) {
        switch (direction) {
            case 0:
                return node.left;
            default:
                return node.right;
        }
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object next() {
        final Node node = next;
        // Stops after returning last. With direction 0, A.left=B, next=A and last=B, calls yield
        // A, then B, and then hasNext is false.
        next = node != last && last != null ? advance(node) : null;
        return node;
    }
}
