/*
 * Keeps HeapNode entries in a binary min-heap ordered by key, stored from slot 1 so that slot i
 * has parent i>>1 and children 2i and 2i+1. Each node records its own slot in index, with -1
 * meaning it is not in the heap, which lets remove find a node directly. Removal fills the hole
 * with the last node and moves that node down or up depending on how its key compares with the
 * removed one.
 */
package unnamed;

import java.io.Serializable;

public final class TaskHeap {
    /**
     * Number of nodes, which is also the slot of the last node.
     */
    public int size;
    public java.io.Serializable heap;

    public TaskHeap(int size, String seed) {
        this.size = size;
        this.heap = seed;

    }

    /**
     * Parents with a larger key shift down into index until the root or a parent with an equal or
     * smaller key is reached. Starting at slot 5, the parents checked are slot 2 and then slot 1,
     * and an equal key stops the climb.
     */
    public void siftUp(int index, HeapNode node) {
        while (true) {
            int parentIndex = index >> 1;
            if (parentIndex == 0) {
                break;
            }
            HeapNode parent = ((HeapNode[]) this.heap)[parentIndex];
            long diff = node.key - parent.key;
            if (diff >= 0L) {
                break;
            }
            parent.index = index;
            ((HeapNode[]) this.heap)[index] = parent;
            index = parentIndex;
        }
        ((HeapNode[]) this.heap)[index] = node;
        node.index = index;
    }

    public void remove(HeapNode node) {
        int index = node.index;
        int order = -1;
        // Removing a node that is not in the heap falls through to the failed requirement at the
        // end.
        if (index != -1) {
            int last = this.size;
            HeapNode lastNode = ((HeapNode[]) this.heap)[last];
            node.index = -1;
            HeapNode[] nodes = (HeapNode[]) this.heap;
            nodes[last] = null;
            this.size = last - 1;
            // Removing the last node itself needs no reordering.
            if (node == lastNode) {
                return;
            }
            long diff = lastNode.key - node.key;
            // order 0 means the keys are equal and 1 means the last node's key is smaller; the
            // initial -1 stays when it is larger.
            if (0L >= diff) {
                if (0L == diff) {
                    order = 0;
                } else {
                    order = 1;
                }
            }
            if (order == 0) {
                nodes[index] = lastNode;
                lastNode.index = index;
                return;
            }
            if (order < 0) {
                // the moved node has a larger key than the removed one, so it sinks
                while (true) {
                    int left = index << 1;
                    int right = left + 1;
                    int count = this.size;
                    HeapNode child;
                    if (right <= count) {
                        child = ((HeapNode[]) this.heap)[left];
                        HeapNode other = ((HeapNode[]) this.heap)[right];
                        // Of two children the smaller key wins, and a tie picks the right child;
                        // at slot 3, for example, the children compared are slots 6 and 7.
                        if (0L >= other.key - child.key) {
                            child = other;
                        }
                    } else {
                        if (left > count) {
                            break;
                        }
                        child = ((HeapNode[]) this.heap)[left];
                    }
                    long childDiff = child.key - lastNode.key;
                    // Sinking stops once the chosen child's key is not below the moved node's key.
                    if (childDiff >= 0L) {
                        break;
                    }
                    int childIndex = child.index;
                    child.index = index;
                    ((HeapNode[]) this.heap)[index] = child;
                    index = childIndex;
                }
                ((HeapNode[]) this.heap)[index] = lastNode;
                lastNode.index = index;
                return;
            }
            // A last node with a smaller key can only need to move up, so it takes the shared
            // siftUp path.
            siftUp(index, lastNode);
            return;
        }
        Assert.requireFailed("Failed requirement.");
    }

    public TaskHeap() {}
}
