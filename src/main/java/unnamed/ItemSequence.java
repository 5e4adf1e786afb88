/*
 * A Sequence that can hand out an Iterator over its items.
 */
package unnamed;

import java.util.Iterator;

public interface ItemSequence extends Sequence {
    Iterator iterator();
}
