/*
 * Holds a growable array of object slots that can be read past its end: get returns null for any
 * index beyond the current length, and set swaps in a larger copy of the backing
 * AtomicReferenceArray when the index does not fit.
 */
package app;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class AtomicArray {
    public volatile AtomicReferenceArray array;

    public AtomicArray(int i) {
        this.array = new AtomicReferenceArray(i);
    }

    public final Object get(int i) {
        // Reads the volatile field once, so the length check and the read use the same array even
        // if set replaces it meanwhile.
        AtomicReferenceArray atomicReferenceArray = this.array;
        if (i < atomicReferenceArray.length()) {
            return atomicReferenceArray.get(i);
        }
        return null;
    }

    public final void set(int i, Object worker) {
        AtomicReferenceArray atomicReferenceArray = this.array;
        int length = atomicReferenceArray.length();
        if (i < length) {
            atomicReferenceArray.set(i, worker);
        } else {
            // Grow to at least double the size, or enough to hold the index.
            int i2 = length * 2;
            // For length 4 and index 10, doubling gives 8, which is below 11, so the new array
            // gets 11 slots.
            if (i2 < i + 1) {
                i2 = i + 1;
            }
            AtomicReferenceArray atomicReferenceArray2 = new AtomicReferenceArray(i2);
            for (int i3 = 0; i3 < length; i3++) {
                atomicReferenceArray2.set(i3, atomicReferenceArray.get(i3));
            }
            atomicReferenceArray2.set(i, worker);
            // The copy is published only after all old entries and the new one are in place.
            this.array = atomicReferenceArray2;
        }
    }
}
