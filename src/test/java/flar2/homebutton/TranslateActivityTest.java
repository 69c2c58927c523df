/*
 * Opens TranslateActivity and lays out its translator list at a fixed size so rows exist. It
 * checks the row count and the first name shown, then picks the help-translate menu item and
 * confirms the dialog. The positive button must start a view intent for the project page.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

    @Test
    public void listsTheTranslatorsAndTheVolunteerButtonOpensTheProjectPage() {
        TranslateActivity activity = Robolectric.buildActivity(TranslateActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.translation_recyclerview);
        // A RecyclerView creates no child rows until it is measured and laid out. Spec 0 is
        // UNSPECIFIED, and 1000 by 3000 gives room for at least the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("Pat Sample", ((TextView) list.getChildAt(0).findViewById(R.id.translator)).getText().toString());

        // No options menu is inflated here, so the handler is called directly with a menu item
        // carrying only that id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help_translate));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's effects on the main thread run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://translations.example/collaboration/project/000000", view.getDataString());
    }
}
