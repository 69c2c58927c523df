package flar2.homebutton.headsetPlug;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sends the sound to the headset (true) or to the speaker (false).
 */
public class HeadsetHelper {

    public void notifyChange(boolean headset, Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(!headset);
    }
}
