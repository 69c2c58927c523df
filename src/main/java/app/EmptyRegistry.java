/*
 * Its constructor creates a HashMap and discards it, so an instance keeps no state.
 */
package app;

import java.util.HashMap;

public final class EmptyRegistry {

    public EmptyRegistry() {
        new HashMap<>();
    }
}
