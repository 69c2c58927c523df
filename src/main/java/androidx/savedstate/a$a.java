package androidx.savedstate;

import app.RegistryOwner;

/**
 * Callback handed the registry owner once its state has been recreated.
 */
public interface a$a {
    void onRecreated(RegistryOwner registryOwner);
}
