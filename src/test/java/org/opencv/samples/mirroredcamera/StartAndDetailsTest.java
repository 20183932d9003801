/*
 * Checks the start screen and the help screen, opened through the launcher intent and through
 * plain intents. The start screen starts help with id 0 and the camera screen for results. It
 * stays open when help returns and finishes when the camera screen comes back cancelled; an Exit
 * extra closes it and kills the process. Help shows the text for ids 0 to 5 and a default text for
 * any other or absent id.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The start screen and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndDetailsTest {

    @Test
    public void launcherOpensStartScreenWhoseButtonsOpenHelpAndCamera() {
        StartActivity start = Screens.start();
        assertFalse(start.isFinishing());

        start.findViewById(R.id.button_details).performClick();
        // getNextStartedActivityForResult removes the intent it returns, so each click's intent is
        // read right after that click.
        Intent details = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(0, details.getIntExtra("iDetailTextID", -1));

        start.findViewById(R.id.button_continue).performClick();
        Intent camera = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), camera.getComponent().getClassName());

        // A result from help leaves the start screen open; a cancelled return from the camera
        // screen closes it.
        shadowOf(start).receiveResult(details, Activity.RESULT_OK, null);
        assertFalse(start.isFinishing());
        shadowOf(start).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void exitLaunchEndsTheProcess() {
        StartActivity start = Screens.start(new Intent().putExtra("Exit", true));
        assertTrue(start.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static DetailsActivity details(Intent intent) {
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    private static String shownText(DetailsActivity activity) {
        return Screens.page(activity, R.id.webView);
    }

    @Test
    public void helpShowsTheTextOfItsIdAndTheDefaultOtherwise() {
        // The opening words of each help text, indexed by id. They are matched right after '">',
        // so each must open its element.
        String[] starts = { "Если Вы хотите", "Подумайте о желаемом", "Выровняйте снимок",
                "Выберите из двух", "Выберите из предложенных", "На данном изображении" };
        for (int id = 0; id < starts.length; id++) {
            String text = shownText(details(new Intent().putExtra("iDetailTextID", id)));
            assertTrue(id + ": " + text, text.contains("\">" + starts[id]));
        }
        // Id 6, one past the last text, and a missing extra both show the default text.
        assertTrue(shownText(details(new Intent().putExtra("iDetailTextID", 6))).contains("Текст описания не задан"));
        assertTrue(shownText(details(new Intent())).contains("Текст описания не задан"));
    }

    @Test
    public void backClosesHelp() {
        DetailsActivity help = details(new Intent().putExtra("iDetailTextID", 0));
        help.findViewById(R.id.button_back).performClick();
        assertTrue(help.isFinishing());
    }
}
