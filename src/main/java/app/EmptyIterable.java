/*
 * Raw Iterable that yields nothing, with one shared instance in EMPTY that callers can reuse
 * instead of allocating.
 */
package app;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyIterable implements Iterable {
    public static final EmptyIterable EMPTY = new EmptyIterable();

    /**
     * Always returns the empty iterator.
     */
    @Override
    public final Iterator iterator() {
        return Collections.emptyIterator();
    }
}
