package app;

import androidx.fragment.app.f;

/**
 * Calls {@code H(false)} on the fragment when it allows it and the received value is 80.
 */
public final class FragmentCloser implements ResultListener {

    public final f App;

    public FragmentCloser(f App) {
        this.App = App;
    }

    @Override
    public final void onResult(Object result) {
        // Unboxing throws if result is null or is not an Integer.
        Integer resultCode = (Integer) result;

        f App = this.App;

        // The value is compared to 80 only after N0() returns true.
        if (App.N0() && resultCode == 80) {
            App.H(false);
        }
    }
}
