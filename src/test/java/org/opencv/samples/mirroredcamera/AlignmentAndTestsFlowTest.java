/*
 * Drives the photo-alignment screen and the three picture tests it starts, under Robolectric, and
 * checks what each screen shows, saves and hands back. Each test prepares a picture through
 * Screens, builds FotoResultActivity, taps its buttons and follows each started activity with
 * Screens.follow, then passes its result back with Screens.returnTo. Pixel checks compare shown
 * bitmaps with the saved pictures through mirrored, assertVariant and assertCells, and BitmapColor
 * tells the red and blue halves apart. The @Before hook runs background tasks on the calling
 * thread, and one test swaps that for worker threads so it can collect what they throw.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The alignment screen and the three picture tests it chains. */
@RunWith(RobolectricTestRunner.class)
public class AlignmentAndTestsFlowTest {

    /**
     * Replacing the AsyncTask executor with Runnable::run makes each task's background part finish
     * inside the call that starts it. The pictures a tap saves therefore exist once the following
     * Screens.idle has let the main-thread callbacks run.
     */
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Turns pairs of coordinates into one MotionEvent with one pointer per pair, ids 0, 1, and so
     * on, and dispatches it to the view. A trailing odd value is dropped because count is
     * xy.length / 2. For example, touch(v, ACTION_MOVE, 50, 100, 250, 100) sends pointer 0 at (50,
     * 100) and pointer 1 at (250, 100).
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are both 0 and x and y precision is 1. For ACTION_POINTER_DOWN the
        // caller must already have packed the pointer index into action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * getValues fills the 3x3 matrix in row-major order, so the array is indexed with
     * Matrix.MSCALE_X, MTRANS_X and the like.
     */
    private static float[] matrixOf(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void alignmentFitsPhotoToScreen() throws Exception {
        // A 400x300 landscape photo and a 100x400 portrait photo (aspect 1.33 and 0.25) take
        // different branches of the fit rule on any screen whose width-to-height ratio lies
        // between them.
        for (int[] size : new int[][] { { 400, 300 }, { 100, 400 } }) {
            Screens.photo(size[0], size[1]);
            FotoResultActivity foto = Robolectric.buildActivity(FotoResultActivity.class).setup().get();
            DisplayMetrics dm = new DisplayMetrics();
            foto.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The aspect ratios are compared by cross-multiplying in ints. A photo wider than the
            // screen is scaled to the screen's height and centred horizontally; otherwise it fills
            // the width and is centred vertically. On a 320x470 screen, 400x300 is wider (188000 >
            // 96000), so the scale is 470/300 ≈ 1.567 and the drawn width is about 626.7.
            boolean wider = size[0] * dm.heightPixels > dm.widthPixels * size[1];
            float scale = wider ? dm.heightPixels / (float) size[1] : dm.widthPixels / (float) size[0];
            ImageView view = foto.findViewById(R.id.foto_result);
            assertEquals(dm.widthPixels, view.getWidth());
            assertEquals(dm.heightPixels, view.getHeight());
            float[] m = matrixOf(view);
            assertEquals(scale, m[Matrix.MSCALE_X], 1e-4);
            // The expected offset is rounded with (int)(v + 0.5f), which truncates toward zero.
            // Continuing the 320x470 example, (320 - 626.7) * 0.5 + 0.5 ≈ -152.83 becomes -152,
            // and it must match exactly.
            assertEquals(wider ? (int) ((dm.widthPixels - size[0] * scale) * 0.5f + 0.5f) : 0, m[Matrix.MTRANS_X], 0);
            assertEquals(wider ? 0 : (int) ((dm.heightPixels - size[1] * scale) * 0.5f + 0.5f), m[Matrix.MTRANS_Y], 0);
        }
    }

    @Test
    public void alignmentGesturesGridLockAndDetails() throws Exception {
        Screens.photo(400, 300);
        FotoResultActivity foto = Robolectric.buildActivity(FotoResultActivity.class).setup().get();
        ImageView view = foto.findViewById(R.id.foto_result);
        // The later checks are made relative to the fitted matrix, so they hold whatever the
        // screen size is.
        float[] fitted = matrixOf(view);

        // A one-finger drag of (30, 50) must shift the translation by exactly that amount.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 130, 150);
        touch(view, MotionEvent.ACTION_UP, 130, 150);
        float[] moved = matrixOf(view);
        assertEquals(fitted[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 1e-3);
        assertEquals(fitted[Matrix.MTRANS_Y] + 50, moved[Matrix.MTRANS_Y], 1e-3);

        // The second finger going down carries pointer index 1 above ACTION_POINTER_INDEX_SHIFT,
        // which is how Android encodes it.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // The fingers start 100 apart on the line y = 100. The move spreads them to 200 apart
        // about the same midpoint (150, 100), so the scale must double.
        touch(view, secondDown, 100, 100, 200, 100);
        touch(view, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        assertEquals(2 * fitted[Matrix.MSCALE_X], matrixOf(view)[Matrix.MSCALE_X], 1e-3);
        // Same midpoint and the same 200 spacing, but now vertical: a quarter turn with no change
        // of size. MSCALE_X drops to 0 and the doubled scale shows up in the skew term. Only its
        // magnitude is checked, not its sign.
        touch(view, MotionEvent.ACTION_MOVE, 150, 0, 150, 200);
        float[] turned = matrixOf(view);
        assertEquals(0, turned[Matrix.MSCALE_X], 1e-3);
        assertEquals(2 * fitted[Matrix.MSCALE_X], Math.abs(turned[Matrix.MSKEW_X]), 1e-3);
        touch(view, MotionEvent.ACTION_UP, 150, 0);

        // The align button toggles a lock. While it is locked, a drag of (200, 200) must leave the
        // matrix exactly as it was; a second press unlocks it.
        foto.findViewById(R.id.button_align).performClick();
        assertEquals("Rotate/Move Disabled", ShadowToast.getTextOfLatestToast());
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 300, 300);
        assertArrayEquals(turned, matrixOf(view), 0);
        foto.findViewById(R.id.button_align).performClick();
        assertEquals("Rotate/Move Enabled", ShadowToast.getTextOfLatestToast());

        // The grid overlay starts out visible, and each press of the grid button switches it
        // between INVISIBLE and VISIBLE.
        View grid = foto.findViewById(R.id.foto_setka);
        foto.findViewById(R.id.button_setka).performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());
        foto.findViewById(R.id.button_setka).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());

        // From this screen, Details opens help with text id 2; the camera screen passes 1.
        foto.findViewById(R.id.button_details).performClick();
        assertEquals(2, Screens.follow(foto, DetailsActivity.class).get().getIntent().getIntExtra("iDetailTextID", -1));
    }

    /** The pixel that generateFrame's mode puts at (x, y), for modes 0 to 3. */
    private static int mirrored(Bitmap source, int mode, int x, int y) {
        // Example: for w = 400, mode 1 at x = 300 reads source column 99, and mode 2 at x = 100
        // reads column 299.
        int w = source.getWidth();
        // Mode 0 flips nothing and mode 3 flips every column. Mode 1 flips only the right half, so
        // the left half shows on both sides; mode 2 flips only the left half. For odd w = 81, w /
        // 2 = 40, so column 40 maps to itself.
        boolean flip = mode == 3 || mode == 1 && x >= w / 2 || mode == 2 && x < w / 2;
        return source.getPixel(flip ? w - 1 - x : x, y);
    }

    /**
     * Samples four columns on the middle row, two in each half, so each check covers both halves
     * of the red-left, blue-right photo. The message names the mode and the column, so a failure
     * shows which one differed.
     */
    private static void assertVariant(Bitmap source, int mode, Bitmap shown) {
        int w = source.getWidth();
        int y = source.getHeight() / 2;
        for (int x : new int[] { w / 8, w / 4, 3 * w / 4, 7 * w / 8 }) {
            assertEquals(mode + "@" + x, mirrored(source, mode, x, y), shown.getPixel(x, y));
        }
    }

    @Test
    public void nextSavesPicturesAndChainsTheThreeTestsToResults() throws Exception {
        Screens.photo(400, 300);
        FotoResultActivity foto = Robolectric.buildActivity(FotoResultActivity.class).setup().get();
        View shownView = foto.findViewById(R.id.foto_result);
        // Next saves the pictures for the tests; the files are read only after Screens.idle has
        // run the task's callbacks.
        foto.findViewById(R.id.button_fotonext).performClick();
        Screens.idle(100);

        Bitmap lucher = BitmapFactory.decodeFile(Screens.file("fc_lucher_picture.png").getPath());
        Bitmap select = BitmapFactory.decodeFile(Screens.file("fc_select_picture.png").getPath());
        // The colour-test picture keeps the shown view's full size, while the face-choice picture
        // is the view's width by half its height.
        assertEquals(shownView.getWidth(), lucher.getWidth());
        assertEquals(shownView.getHeight(), lucher.getHeight());
        assertEquals(shownView.getWidth(), select.getWidth());
        assertEquals(shownView.getHeight() / 2, select.getHeight());
        int y = lucher.getHeight() / 2;
        // A red left edge and a blue right edge show that both saved pictures keep the photo's
        // orientation.
        assertTrue(BitmapColor.isRed(lucher.getPixel(20, y)));
        assertTrue(BitmapColor.isBlue(lucher.getPixel(lucher.getWidth() - 20, y)));
        assertTrue(BitmapColor.isRed(select.getPixel(select.getWidth() / 4, select.getHeight() / 2)));
        assertTrue(BitmapColor.isBlue(select.getPixel(3 * select.getWidth() / 4, select.getHeight() / 2)));

        // Face choice: taps left (true) or right (false), round by round.
        SelectFotoActivity choice = Screens.follow(foto, SelectFotoActivity.class).get();
        // The progress bar counts rounds from 1, and the ten taps end the screen.
        ProgressBar progress = choice.findViewById(R.id.progressBar);
        // Only the first three rounds' left and right modes are checked pixel by pixel.
        int[][] shownModes = { { 0, 3 }, { 3, 1 }, { 1, 2 } };
        boolean[] left = { true, false, true, true, true, false, true, true, false, true };
        int[][] random = choice.arraySelectFotoRandom;
        for (int round = 0; round < 10; round++) {
            assertEquals(round + 1, progress.getProgress());
            if (round < shownModes.length) {
                assertVariant(select, shownModes[round][0], Screens.shown(choice, R.id.foto_result_left));
                assertVariant(select, shownModes[round][1], Screens.shown(choice, R.id.foto_result_right));
            }
            choice.findViewById(left[round] ? R.id.foto_result_left : R.id.foto_result_right).performClick();
        }
        // After the tenth tap the screen finishes by itself with result code 111.
        assertTrue(choice.isFinishing());
        assertEquals(111, shadowOf(choice).getResultCode());
        Intent choiceResult = shadowOf(choice).getResultIntent();
        assertArrayEquals(new int[] { 0, 1, 1, 2, 4, 5, 5, 6, 0, 2, 100 }, choiceResult.getIntArrayExtra("SelectFotoResultArray"));
        // FaceArray holds six counters that each start at 4. For each mode entry 4, 5, 5 and 6 in
        // the choice array, arraySelectFotoRandom[mode][row] picks 0 or 1 for every row, and
        // counter side * 3 + row gains one. For example, random[4][0] == 1 increments face[3].
        int[] face = { 4, 4, 4, 4, 4, 4 };
        for (int mode : new int[] { 4, 5, 5, 6 }) {
            for (int row = 0; row < 3; row++) {
                face[random[mode][row] * 3 + row]++;
            }
        }
        assertArrayEquals(face, choiceResult.getIntArrayExtra("FaceArray"));
        Screens.returnTo(foto, choice);

        // Ideal face: the default takes one mirrored cell per row, as FaceArray says.
        SelectIdealActivity ideal = Screens.follow(foto, SelectIdealActivity.class).get();
        // The alignment screen passes FaceArray through unchanged as IdealFace.
        assertArrayEquals(face, ideal.getIntent().getIntArrayExtra("IdealFace"));
        // Cells are numbered two per row, even cells on the left and odd on the right. A row's
        // even cell is mirrored when the row's counter among the first three beats its partner in
        // the last three; otherwise, including a tie, the odd cell is mirrored.
        boolean[] defaults = new boolean[6];
        for (int row = 0; row < 3; row++) {
            defaults[2 * row] = face[row] > face[row + 3];
            defaults[2 * row + 1] = !defaults[2 * row];
        }
        assertCells(lucher, defaults, Screens.shown(ideal, R.id.foto_src));
        // r1 flips cell 1 (top row, right) and l3 flips cell 4 (bottom row, left); Cancel must
        // bring back the defaults.
        ideal.findViewById(R.id.foto_result_r1).performClick();
        ideal.findViewById(R.id.foto_result_l3).performClick();
        boolean[] edited = defaults.clone();
        edited[1] = !edited[1];
        edited[4] = !edited[4];
        assertCells(lucher, edited, Screens.shown(ideal, R.id.foto_src));
        ideal.findViewById(R.id.button_cancel).performClick();
        assertCells(lucher, defaults, Screens.shown(ideal, R.id.foto_src));
        // l2 flips cell 2, the middle row's left cell, and this is the edit that is stored and
        // returned.
        ideal.findViewById(R.id.foto_result_l2).performClick();
        edited = defaults.clone();
        edited[2] = !edited[2];
        ideal.findViewById(R.id.button_store).performClick();
        // The toast text joins the message and the path with no space between them.
        assertEquals("File saved as" + Screens.file("FaceControl.png").getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.file("FaceControl.png").exists());
        ideal.findViewById(R.id.button_fotonext).performClick();
        Screens.idle(100);
        assertEquals(111, shadowOf(ideal).getResultCode());
        assertArrayEquals(edited, shadowOf(ideal).getResultIntent().getBooleanArrayExtra("IdealFaceArray"));
        // In the saved ideal picture, the left quarter of the middle row is blue when cell 2 is
        // mirrored, because it then shows the right side's colour; otherwise it is red.
        Bitmap idealPicture = BitmapFactory.decodeFile(Screens.file("fc_ideal_picture.png").getPath());
        int middleLeft = idealPicture.getPixel(idealPicture.getWidth() / 4, idealPicture.getHeight() / 2);
        assertTrue(edited[2] ? BitmapColor.isBlue(middleLeft) : BitmapColor.isRed(middleLeft));
        Screens.returnTo(foto, ideal);

        // Colour test: top (true) or bottom (false) taps; codes per round as the tables say.
        SelectLusherActivity colours = Screens.follow(foto, SelectLusherActivity.class).get();
        // The overlays are indexed by the codes 0 to 7 in the table below.
        int[] overlay = { R.drawable.l1, R.drawable.l2, R.drawable.l3, R.drawable.l4, R.drawable.l6,
                R.drawable.l7, R.drawable.l8, R.drawable.l9 };
        // Each round lists its top and bottom overlay codes. Taps alternate between top on even
        // rounds and bottom on odd rounds, and this sequence must return {0, 7, 1}.
        int[][] codes = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 0, 3 }, { 4, 7 }, { 0, 7 }, { 1, 2 }, { 5, 6 }, { 1, 6 } };
        for (int round = 0; round < 10; round++) {
            assertEquals(overlay[codes[round][0]], Screens.drawableOf(colours, R.id.foto_result_leftupt));
            assertEquals(overlay[codes[round][1]], Screens.drawableOf(colours, R.id.foto_result_leftdnt));
            colours.findViewById(round % 2 == 0 ? R.id.foto_result_leftup : R.id.foto_result_leftdn).performClick();
        }
        assertEquals(111, shadowOf(colours).getResultCode());
        assertArrayEquals(new int[] { 0, 7, 1 }, shadowOf(colours).getResultIntent().getIntArrayExtra("LucherColorsArray"));
        Screens.returnTo(foto, colours);

        // DoneActivity receives every step's result. Only when it finishes and its result reaches
        // the alignment screen does that screen finish as well.
        DoneActivity done = Screens.follow(foto, DoneActivity.class).get();
        Intent extras = done.getIntent();
        assertEquals(1, extras.getIntExtra("OriginalMirrored", 0));
        assertEquals(3, extras.getIntExtra("LeftRight", 0));
        assertArrayEquals(edited, extras.getBooleanArrayExtra("IdealFaceArray"));
        assertArrayEquals(new int[] { 0, 7, 1 }, extras.getIntArrayExtra("LucherArray"));
        assertFalse(foto.isFinishing());
        done.finish();
        Screens.returnTo(foto, done);
        assertTrue(foto.isFinishing());
    }

    /** Each cell shows its own pixels, or the mirror of its row partner where mirrored says so. */
    private static void assertCells(Bitmap source, boolean[] mirrored, Bitmap shown) {
        // Samples the centre of each cell: x is at a quarter or three quarters of the width, and y
        // is the middle of row cell / 2 of three equal rows. A height of 300 gives y = 50, 150 and
        // 250. A mirrored cell must show the pixel at w - 1 - x.
        int w = source.getWidth();
        for (int cell = 0; cell < 6; cell++) {
            int x = cell % 2 == 0 ? w / 4 : 3 * w / 4;
            int y = (2 * (cell / 2) + 1) * source.getHeight() / 6;
            assertEquals("cell " + cell, source.getPixel(mirrored[cell] ? w - 1 - x : x, y), shown.getPixel(x, y));
        }
    }

    @Test
    public void aStepEndedWithoutResultClosesTheAlignmentScreen() throws Exception {
        Screens.photo(400, 300);
        FotoResultActivity foto = Robolectric.buildActivity(FotoResultActivity.class).setup().get();
        foto.findViewById(R.id.button_fotonext).performClick();
        Screens.idle(100);
        SelectFotoActivity choice = Screens.follow(foto, SelectFotoActivity.class).get();
        // finish() with no setResult gives the alignment screen RESULT_CANCELED.
        choice.finish();
        Screens.returnTo(foto, choice);
        assertTrue(foto.isFinishing());
    }

    /** Runs each task's background part on a thread of its own, as Android does, and keeps what it throws. */
    private static List<Throwable> runTasksOnWorkerThreads() {
        // Because execute joins its worker before returning, every throwable is already in the
        // list when the test checks it.
        List<Throwable> thrown = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            // Without this handler an exception on the worker would only be printed by the default
            // handler, and the test could not see it.
            worker.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return thrown;
    }

    @Test
    public void aPictureThatCannotBeSavedShowsTheErrorWithoutACrash() throws Exception {
        // Directories at the two picture paths make both writes fail. The test expects two toasts
        // in all, the last one the error message, and nothing thrown on a worker.
        List<Throwable> thrown = runTasksOnWorkerThreads();
        Screens.photo(400, 300);
        Screens.file("fc_lucher_picture.png").mkdir();
        Screens.file("fc_select_picture.png").mkdir();
        FotoResultActivity foto = Robolectric.buildActivity(FotoResultActivity.class).setup().get();
        foto.findViewById(R.id.button_fotonext).performClick();
        Screens.idle(100);
        assertEquals(List.of(), thrown);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Error occured. Please try again later.", ShadowToast.getTextOfLatestToast());

        // The ideal screen then gets a readable colour picture but a directory in place of its
        // output; its failed save brings the toast count to three.
        Screens.file("fc_lucher_picture.png").delete();
        Screens.picture("fc_lucher_picture.png", 80, 60, CompressFormat.PNG);
        Screens.file("fc_ideal_picture.png").mkdir();
        // Counts 5, 5, 5 against 4, 4, 4 make every row mirror its even cell by default.
        Intent intent = new Intent().putExtra("IdealFace", new int[] { 5, 5, 5, 4, 4, 4 });
        SelectIdealActivity ideal = Robolectric.buildActivity(SelectIdealActivity.class, intent).setup().get();
        ideal.findViewById(R.id.button_fotonext).performClick();
        Screens.idle(100);
        assertEquals(List.of(), thrown);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void anOddWidthPictureIsMirroredAboutItsMiddle() throws Exception {
        // The alignment screen's onResume has loaded OpenCV by the time these screens open.
        OpenCVLoader.initDebug();
        // Width 81 is odd, so the halves are 40 and 41 columns wide and mirroring pivots on column
        // 40.
        Screens.picture("fc_select_picture.png", 81, 30, CompressFormat.PNG);
        Bitmap select = BitmapFactory.decodeFile(Screens.file("fc_select_picture.png").getPath());
        SelectFotoActivity choice = Robolectric.buildActivity(SelectFotoActivity.class).setup().get();
        choice.findViewById(R.id.foto_result_left).performClick();
        // The tap moves to the second round, whose right image is mode 1 (shownModes {3, 1}).
        assertVariant(select, 1, Screens.shown(choice, R.id.foto_result_right));

        Screens.picture("fc_lucher_picture.png", 81, 60, CompressFormat.PNG);
        Bitmap lucher = BitmapFactory.decodeFile(Screens.file("fc_lucher_picture.png").getPath());
        // Counts 5, 4, 5 against 4, 5, 4 make rows 0 and 2 mirror their even cell and row 1 its
        // odd cell, as in the expected array.
        Intent intent = new Intent().putExtra("IdealFace", new int[] { 5, 4, 5, 4, 5, 4 });
        SelectIdealActivity ideal = Robolectric.buildActivity(SelectIdealActivity.class, intent).setup().get();
        assertCells(lucher, new boolean[] { true, false, false, true, true, false }, Screens.shown(ideal, R.id.foto_src));
    }

    @Test
    public void colourTestWithoutItsPictureIgnoresTaps() {
        // No fc_lucher_picture has been written in this test, so taps on either image must leave
        // the screen open.
        SelectLusherActivity colours = Robolectric.buildActivity(SelectLusherActivity.class).setup().get();
        colours.findViewById(R.id.foto_result_leftup).performClick();
        colours.findViewById(R.id.foto_result_leftdn).performClick();
        assertFalse(colours.isFinishing());
    }
}
