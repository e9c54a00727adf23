/*
 * Wraps a BiComparator and negates each of its results, which reverses the order.
 */
package app.io;

import a.collections.BiComparator;

public class NegatedComparator implements BiComparator {

    private final BiComparator delegate;

    public NegatedComparator(BiComparator comparator) {
        this.delegate = comparator;
    }

    public int compare(Object a, Object b) {
        return -delegate.compare(a, b);
    }
}
