/*
 * Checks the results screen: which text blocks and images appear for the extras passed in, how
 * share buttons follow installed apps, and when the rating prompt appears. Before each test it
 * loads OpenCV, runs AsyncTasks inline, and writes a red and a green 60x80 PNG under the names the
 * screen reads. done builds the screen from four extras. The installed helpers register resolvable
 * activities with the shadow package manager, so the screen's app lookup can find them.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The results screen, sharing and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    /**
     * Six matching answers for the IdealFaceArray extra.
     */
    private static final boolean[] SAME = { true, true, true, true, true, true };

    @Before
    public void savedPictures() throws Exception {
        // The earlier screens' onResume has loaded OpenCV by the time the results screen opens.
        OpenCVLoader.initDebug();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int[] colors = { Color.RED, Color.GREEN };
        String[] names = { "fc_lucher_picture.png", "fc_ideal_picture.png" };
        for (int i = 0; i < 2; i++) {
            Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            // try-with-resources closes the stream, so the PNG is complete before any screen reads
            // it.
            try (FileOutputStream out = new FileOutputStream(Screens.file(names[i]))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * lucher becomes the LucherArray extra. The tests use 0, 7, 1 as a choice with known texts and
     * 9, 9, 9 as one with none.
     */
    private static DoneActivity done(int originalMirrored, int leftRight, boolean[] ideal, int... lucher) {
        Intent intent = new Intent().putExtra("OriginalMirrored", originalMirrored).putExtra("LeftRight", leftRight)
                .putExtra("IdealFaceArray", ideal).putExtra("LucherArray", lucher);
        return Robolectric.buildActivity(DoneActivity.class, intent).setup().get();
    }

    private static String text(DoneActivity done, int webView) {
        return Screens.page(done, webView);
    }

    @Test
    public void resultsShowTheBlocksTheRulesPick() {
        // Each row holds OriginalMirrored, LeftRight and the expected top image; for example, 2
        // and 3 give itog_2.
        int[][] forecasts = { { 1, 2, R.drawable.itog_1 }, { 3, 3, R.drawable.itog_3 }, { 2, 3, R.drawable.itog_2 } };
        for (int[] forecast : forecasts) {
            DoneActivity done = done(forecast[0], forecast[1], SAME, 0, 7, 1);
            assertEquals(forecast[2], Screens.drawableOf(done, R.id.ivTop));
            // Each web view shows its blocks joined with no separator, and the surrounding > and <
            // check that nothing else shares that element.
            assertTrue(text(done, R.id.webView1).contains(">" + done.textStability + done.textPsih + "<"));
            assertTrue(text(done, R.id.webView2).contains(">" + done.textLucher8 + done.textLucher2 + done.textLucher1 + "<"));
            assertTrue(text(done, R.id.webView3).contains(">" + done.textLeftRight + done.textOriginalMirrored + "<"));
            for (String block : new String[] { done.textStability, done.textPsih, done.textLucher1, done.textLeftRight, done.textOriginalMirrored }) {
                // No block may be empty or still hold a '~'.
                assertFalse(block, block.isEmpty() || block.contains("~"));
            }
        }
        // Each answer set yields the iPsih equal to its index: all true gives 0, alternating gives
        // 1, the pair pattern gives 2.
        boolean[][] ideals = { SAME, { false, true, false, true, false, true }, { true, true, false, false, true, true } };
        for (int psih = 0; psih < 3; psih++) {
            assertEquals(psih, done(1, 1, ideals[psih], 0, 7, 1).iPsih);
        }

        DoneActivity done = done(1, 1, SAME, 0, 7, 1);
        // Each choice text begins with one of two phrases, so the pattern accepts either; only the
        // first allows a leading space.
        assertTrue(done.textLucher1.matches(" ?(на пути к цели|отпусти ситуацию).*"));
        assertTrue(done.textLucher2.matches("(береги свои силы|не трать силы).*"));
        assertTrue(done.textLucher8.matches("(Будь осторожнее|Обрати внимание).*"));
        assertEquals(R.drawable.l1, Screens.drawableOf(done, R.id.foto_result_lucher1color));
        // Pixels are read at the centre of the 60x80 pictures. The original shows the red picture,
        // while the ideal and first-choice views show the green one.
        assertEquals(Color.RED, Screens.shown(done, R.id.foto_result_original).getPixel(30, 40));
        assertEquals(Color.GREEN, Screens.shown(done, R.id.foto_result_ideal).getPixel(30, 40));
        assertEquals(Color.GREEN, Screens.shown(done, R.id.foto_result_lucher1).getPixel(30, 40));

        DoneActivity unknown = done(1, 1, SAME, 9, 9, 9);
        // Choices with no known colour leave all three texts empty and the colour image unset.
        assertEquals("", unknown.textLucher1 + unknown.textLucher2 + unknown.textLucher8);
        assertNull(((android.widget.ImageView) unknown.findViewById(R.id.foto_result_lucher1color)).getDrawable());
    }

    /** Registers an installed app whose activity takes the given intent. */
    private static void installed(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Robolectric returns this entry when the app queries activities for an intent that
        // matches this one.
        shadowOf(pm).addResolveInfoForIntent(intent, info);
    }

    private static void installed(String sendType, String packageName) {
        installed(new Intent(Intent.ACTION_SEND).setType(sendType), packageName);
    }

    @Test
    public void shareGoesToTheSelectedInstalledApp() {
        // Only a text target and an image target are registered, so their two buttons are enabled
        // and the third stays disabled. The text app starts selected.
        installed("text/plain", "com.vkontakte.android");
        installed("image/jpeg", "com.instagram.android");
        DoneActivity done = done(1, 1, SAME, 0, 7, 1);
        assertTrue(done.findViewById(R.id.button_socialnetwork_vk).isEnabled());
        assertFalse(done.findViewById(R.id.button_socialnetwork_fb).isEnabled());
        assertTrue(done.findViewById(R.id.button_socialnetwork_instagram).isEnabled());
        assertEquals(R.drawable.socialnetwork_vk_on, Screens.drawableOf(done, R.id.button_socialnetwork_vk));

        // Selecting one app turns the other off, and clicking the selected one again turns it off
        // too, so none is selected until the text app is clicked.
        done.findViewById(R.id.button_socialnetwork_instagram).performClick();
        assertEquals(R.drawable.socialnetwork_vk_off, Screens.drawableOf(done, R.id.button_socialnetwork_vk));
        assertEquals(R.drawable.socialnetwork_instagram_on, Screens.drawableOf(done, R.id.button_socialnetwork_instagram));
        done.findViewById(R.id.button_socialnetwork_instagram).performClick();
        assertEquals(R.drawable.socialnetwork_instagram_off, Screens.drawableOf(done, R.id.button_socialnetwork_instagram));
        done.findViewById(R.id.button_socialnetwork_vk).performClick();

        done.findViewById(R.id.button_exit).performClick();
        // Exit saves the combined picture and sends it, with the result text, to the selected app.
        Bitmap saved = BitmapFactory.decodeFile(Screens.file("fc_results_picture.png").getPath());
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The ideal face's green under l1's translucent blue, as drawn one over the other.
        assertEquals(16, Color.red(pixel), 4);
        assertEquals(123, Color.green(pixel), 4);
        assertEquals(76, Color.blue(pixel), 4);
        Intent share = shadowOf(done).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.vkontakte.android", share.getComponent().getPackageName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(done.textStability + done.textPsih));
        assertEquals(Uri.parse("file://" + Screens.file("fc_results_picture.png").getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(done.isFinishing());
        // Passing the screen as its own finished activity hands back its result code and intent;
        // receiving that result closes the screen.
        Screens.returnTo(done, done);
        assertTrue(done.isFinishing());
    }

    @Test
    public void exitWithNoAppSelectedCloses() {
        DoneActivity done = done(1, 1, SAME, 0, 7, 1);
        // With nothing installed the buttons are disabled, the click changes nothing, and Exit
        // closes without starting a share.
        assertFalse(done.findViewById(R.id.button_socialnetwork_vk).isEnabled());
        done.findViewById(R.id.button_socialnetwork_vk).performClick();
        done.findViewById(R.id.button_exit).performClick();
        assertNull(shadowOf(done).getNextStartedActivityForResult());
        assertTrue(done.isFinishing());
    }

    /** One visit to the results screen; the rating prompt it shows, or null. */
    private static AlertDialog visit() {
        // Each visit starts with no recorded dialog, so a null prompt means this visit showed
        // none.
        ShadowAlertDialog.reset();
        DoneActivity done = done(1, 1, SAME, 0, 7, 1);
        Screens.idle(100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null) {
            // Setting the owner lets the test ask that screen which activity the prompt's button
            // started.
            prompt.setOwnerActivity(done);
        }
        return prompt;
    }

    @Test
    public void ratingPromptEveryThirdVisitUntilNeverRemind() {
        // checkActivities(true) makes starting an unresolvable intent fail. In the first round no
        // store handles the market link, so the web link is opened; in the second the store is
        // registered first, so the market link is opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.example.app";
        String market = "market://details?id=com.example.app";
        installed(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "com.example.browser");

        String[] opened = { web, market };
        for (String link : opened) {
            assertNull(visit());
            assertNull(visit());
            AlertDialog prompt = visit();
            if (link.equals(market)) {
                installed(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), "com.example.store");
            }
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Screens.idle(100);
            assertEquals(link, shadowOf(prompt.getOwnerActivity()).getNextStartedActivity().getDataString());
        }
        // The prompt comes on every third visit: two silent visits, then the prompt.
        assertNull(visit());
        assertNull(visit());
        // The neutral button stops further prompts; four more visits, past the next third, show
        // none.
        visit().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        for (int i = 0; i < 4; i++) {
            assertNull(visit());
        }
    }
}
