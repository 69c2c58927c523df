/*
 * An input method whose only work is in onInitializeInterface: it replays a volume key recorded
 * less than 500 ms earlier, then asks HomeButtonService to restore the previous input method,
 * falling back to the system input method picker if that throws.
 */
package flar2.homebutton.utils;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputMethodManager;

import flar2.homebutton.HomeButtonService;

public class BMIME extends InputMethodService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onBindInput() {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInitializeInterface() {
        try {
            // The second value of lastVolumeEvent is read as a millisecond timestamp and the first
            // as the key code; any failure, such as a bad cast, is ignored.
            if ((System.currentTimeMillis() - (Long) HomeButtonService.lastVolumeEvent.second) < 500) {
                sendDownUpKeyEvents((int) HomeButtonService.lastVolumeEvent.first);
            }
        } catch (Exception ignored) {

        }

        try {
            HomeButtonService.restoreInputMethod();
        } catch (Exception e) {
            try {
                InputMethodManager imeManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
            } catch (Exception ignored) {

            }
        }
    }
}
