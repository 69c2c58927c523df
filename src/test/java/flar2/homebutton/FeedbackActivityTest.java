/*
 * Drives the feedback screen and the privacy dialog under Robolectric and inspects the intents
 * they start. The first test types a message, presses send and reads the outgoing mail intent. The
 * second opens the privacy dialog from MainActivity and follows its neutral button to
 * FeedbackActivity. A @Before step clears MainActivity's shared settings fragment so that no test
 * inherits another test's fragment.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    // The settings list is one instance for the process (MainActivity's lazy singleton): each test's activity gets a fresh one.
    @Before
    public void freshSettingsList() {
        MainActivity.settingsFragment = null;
    }

    @Test
    public void sendHandsTheTypedMessageWithTheDeviceFactsToAMailIntent() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_text)).setText("The back key stopped working");
        activity.findViewById(R.id.feedback_button).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body doubles as the failure message, so a failing check prints the whole text; the
        // device facts come first and the typed message comes last, after a newline.
        assertTrue(body, body.contains("Root access: No\n"));
        assertTrue(body, body.endsWith("\nThe back key stopped working"));
    }

    @Test
    public void privacyDialogsFeedbackButtonOpensTheFeedbackScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.showPrivacyDialog(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs any work the click queued before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
    }
}
