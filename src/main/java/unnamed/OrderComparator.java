/*
 * Compares Comparable objects in natural or reversed order, chosen by a byte flag, with one shared
 * instance for each order.
 */
package unnamed;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    public static final OrderComparator NATURAL = new OrderComparator((byte) 0);
    public static final OrderComparator REVERSE = new OrderComparator((byte) 1);
    public final byte order;

    public OrderComparator(byte order) {
        this.order = order;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object lhs, Object rhs) {
        switch (order) {
            case 0:
                return ((Comparable) lhs).compareTo(rhs);
            default:
                // Any order other than 0 swaps the arguments; elements that are not Comparable
                // throw ClassCastException.
                return ((Comparable) rhs).compareTo(lhs);
        }
    }

    @Override
    public Comparator<Object> reversed() {
        // Returns the opposite shared instance rather than wrapping this one.
        switch (order) {
            case 0:
                return REVERSE;
            default:
                return NATURAL;
        }
    }
}
