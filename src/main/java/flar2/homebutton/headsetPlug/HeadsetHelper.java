package flar2.homebutton.headsetPlug;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes audio for the headset notification's actions: with the headset reported as not connected,
 * sound goes to the speaker.
 */
public class HeadsetHelper {

    public void notifyChange(boolean connected, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(!connected);
    }
}
