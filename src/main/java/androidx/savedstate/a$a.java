/*
 * Declares one callback that receives a SavedStateRegistryOwner, named for recreation.
 */
package androidx.savedstate;

public interface a$a {
    void onRecreated(SavedStateRegistryOwner registryOwner);
}
