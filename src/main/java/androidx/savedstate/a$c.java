/*
 * Declares one method that produces a Bundle for implementers to fill on request.
 */
package androidx.savedstate;

import android.os.Bundle;

public interface a$c {
    Bundle saveState();
}
