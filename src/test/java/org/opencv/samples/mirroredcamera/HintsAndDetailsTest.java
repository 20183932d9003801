/*
 * Checks the first-visit hint sequence and the timed details button on the alignment and choice
 * screens, each opened with an IdealFace extra of six zeros. assertHints clicks through the
 * expected hint images, then opens a new instance to check the hints stay hidden. assertDetails
 * checks the help id a screen passes, lets the button fade to its hidden image, and checks that a
 * click first reveals it and a second opens help.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The alignment and choice screens: first-visit hints and the details button. */
@RunWith(RobolectricTestRunner.class)
public class HintsAndDetailsTest {

    /**
     * Each open copies this intent, so a screen cannot change extras shared with later opens.
     */
    private static final Intent IDEAL_FACE = new Intent().putExtra("IdealFace", new int[6]);

    private static Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, new Intent(IDEAL_FACE)).setup().get();
    }

    private static void assertHints(Class<? extends Activity> screen, int... steps) {
        Activity activity = open(screen);
        ImageView hints = activity.findViewById(R.id.ivHints);
        for (int step : steps) {
            assertEquals(step, Screens.drawableOf(hints.getDrawable()));
            hints.performClick();
        }
        // After the last step the hints are gone, and a fresh instance of the same screen also
        // starts with them gone, so the first-visit state outlives the activity.
        assertEquals(ImageView.GONE, hints.getVisibility());
        assertEquals(ImageView.GONE, open(screen).findViewById(R.id.ivHints).getVisibility());
    }

    @Test
    public void hintsShowOnceAndStepToTheEnd() {
        assertHints(FotoResultActivity.class, R.drawable.hints_5, R.drawable.hints_6, R.drawable.hints_7,
                R.drawable.hints_8, R.drawable.hints_12);
        assertHints(SelectFotoActivity.class, R.drawable.hints_13, R.drawable.hints_12);
        assertHints(SelectIdealActivity.class, R.drawable.hints_9, R.drawable.hints_10, R.drawable.hints_11,
                R.drawable.hints_12);
        assertHints(SelectLusherActivity.class, R.drawable.hints_14, R.drawable.hints_12);
    }

    private static void assertDetails(Class<? extends Activity> screen, int helpId) {
        Activity activity = open(screen);
        ImageView details = activity.findViewById(R.id.button_details);
        details.performClick();
        assertEquals(helpId, Screens.follow(activity, DetailsActivity.class).get().getIntent()
                .getIntExtra("iDetailTextID", -1));
        // Removes the help start from the queue, so the later null check sees only what the
        // following clicks start.
        shadowOf(activity).getNextStartedActivityForResult();

        // After 4.5 s of frames the button shows its hidden image. The next click only restores it
        // and opens nothing; the click after that opens help again.
        Screens.idle(4500);
        assertEquals(R.drawable.button_details_hidden, Screens.drawableOf(details.getDrawable()));
        details.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(R.drawable.button_details, Screens.drawableOf(details.getDrawable()));
        details.performClick();
        assertEquals(helpId, shadowOf(activity).getNextStartedActivityForResult().intent
                .getIntExtra("iDetailTextID", -1));
    }

    @Test
    public void detailsOpenHelpWhileShownAndReplayLater() {
        // With the choreographer paused, frame callbacks run only as looper time advances, so
        // Screens.idle drives animations frame by frame.
        ShadowChoreographer.setPaused(true);
        assertDetails(SelectFotoActivity.class, 3);
        assertDetails(SelectIdealActivity.class, 5);
        assertDetails(SelectLusherActivity.class, 4);
    }
}
