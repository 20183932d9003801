/*
 * Exercises MainActivity's camera screen and MirroredCameraView against Robolectric's camera
 * shadow. The tests cover which camera opens, the preview size chosen, switching cameras, the
 * torch and highlight toggles, the effect and resolution menu, taking a photo and the hints
 * overlay. cameraOffers sets a camera's parameters before Screens.camera() builds the screen.
 * Because anything that reconnects the view leaves it holding a new Camera, tests fetch it again
 * through Screens.cameraOf afterwards. JpegCamera replaces takePicture so the picture callback
 * runs at once with a prepared JPEG.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The camera screen with MirroredCameraView. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /** Lists what the device's camera with this id offers, before the screen opens it. */
    private static void cameraOffers(int id, String key, String values) {
        // The tests depend on values set here being seen when the screen later opens the same id.
        // They are comma-separated lists, as in Camera.Parameters' flattened form.
        Camera camera = Camera.open(id);
        camera.getParameters().set(key, values);
        camera.release();
    }

    private static Camera.Size size(Camera camera) {
        return camera.getParameters().getPreviewSize();
    }

    @Test
    public void previewOpensFrontCameraAndHandsFramesBackUnchanged() throws Exception {
        ActivityController<MainActivity> controller = Screens.camera();
        MainActivity main = controller.get();
        MirroredCameraView view = main.findViewById(R.id.camera_surface_view);
        Camera camera = Screens.cameraOf(view);
        // Camera id 1 opens first, it is previewing, and the starting preview is 640x480.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, MainActivity.nCameraWidth);
        assertEquals(480, MainActivity.nCameraHeight);

        final Mat[] seen = new Mat[2];
        view.setCvCameraViewListener(new CameraBridgeViewBase.CvCameraViewListener2() {
            public void onCameraViewStarted(int width, int height) {
            }

            public void onCameraViewStopped() {
            }

            public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
                seen[0] = frame.rgba().clone();
                seen[1] = main.onCameraFrame(frame).clone();
                return seen[1];
            }
        });
        // An NV21 frame holds 640x480 luma bytes followed by an interleaved chroma plane a quarter
        // that size, 1.5 bytes per pixel in all. Chroma 128 is neutral, and luma i % 640 / 3 ramps
        // from 0 to 213 across each row, so the RGBA frame is a non-zero grey gradient.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < 640 * 480 ? i % 640 / 3 : 128);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals(480, seen[0].rows());
        assertEquals(640, seen[0].cols());
        assertTrue(Core.norm(seen[0]) > 0);
        // A zero L2 distance means MainActivity returns the input RGBA frame pixel for pixel.
        assertEquals(0, Core.norm(seen[0], seen[1]), 0);

        // Pausing the activity releases the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void bestResolutionIsFirstSizeAboveLimit() throws Exception {
        // The sizes are not sorted: 2592x1944 is picked over 4000x3000, so the choice is the first
        // size in list order above the limit, not the largest, and 640x480 is passed over.
        cameraOffers(1, "preview-size-values", "640x480,2592x1944,4000x3000");
        MainActivity main = Screens.camera().get();
        Camera.Size picked = size(Screens.cameraOf(main.findViewById(R.id.camera_surface_view)));
        assertEquals(2592, picked.width);
        assertEquals(1944, picked.height);
    }

    @Test
    public void bestResolutionIsLargestWhenNoneAboveLimit() throws Exception {
        // No size passes the limit, so the largest one, 1920x1080, wins even though it is neither
        // first nor last.
        cameraOffers(1, "preview-size-values", "320x240,1920x1080,1280x720");
        MainActivity main = Screens.camera().get();
        Camera camera = Screens.cameraOf(main.findViewById(R.id.camera_surface_view));
        assertEquals(1920, size(camera).width);
        assertEquals(1080, size(camera).height);
    }

    @Test
    public void bestResolutionKeepsCameraWhenAlreadyBest() throws Exception {
        // With the default sizes, the camera opened at start is kept rather than released and
        // reopened.
        MainActivity main = Screens.camera().get();
        Camera camera = Screens.cameraOf(main.findViewById(R.id.camera_surface_view));
        assertFalse(shadowOf(camera).isReleased());
        assertEquals(640, size(camera).width);
    }

    @Test
    public void switchSwapsFrontAndRearAfterLeavingHighlight() throws Exception {
        MainActivity main = Screens.camera().get();
        MirroredCameraView view = main.findViewById(R.id.camera_surface_view);
        Camera front = Screens.cameraOf(view);
        // On the front camera, Settings toggles the highlight. Switching cameras must first turn
        // it off and restore the plain background.
        main.findViewById(R.id.button_settings).performClick();
        assertTrue(main.mFaceHighlight);

        // Switching releases the current camera and opens the other id, 0 for the rear camera and
        // 1 for the front, as the toasts name them.
        main.findViewById(R.id.button_changecamera).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Rear camera", ShadowToast.getTextOfLatestToast());
        assertFalse(main.mFaceHighlight);
        assertEquals(R.drawable.page_main_background, Screens.drawableOf(main, R.id.page_background));

        // After the switch the view holds a new Camera, so it is fetched again.
        Camera rear = Screens.cameraOf(view);
        main.findViewById(R.id.button_changecamera).performClick();
        assertTrue(shadowOf(rear).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Front camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTogglesTorchOnRearCamera() throws Exception {
        MainActivity main = Screens.camera().get();
        main.findViewById(R.id.button_changecamera).performClick();
        Camera rear = Screens.cameraOf(main.findViewById(R.id.camera_surface_view));
        // On the rear camera, Settings toggles the torch instead of the highlight, and each press
        // flips between TORCH and OFF.
        main.findViewById(R.id.button_settings).performClick();
        assertEquals("FlashLight", ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, rear.getParameters().getFlashMode());
        main.findViewById(R.id.button_settings).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, rear.getParameters().getFlashMode());
    }

    @Test
    public void settingsTogglesHighlightOnFrontCamera() {
        MainActivity main = Screens.camera().get();
        // Five views and their drawables in matching order: the first click must apply every
        // highlight drawable and the second must restore every plain one.
        int[] views = { R.id.page_background, R.id.button_changecamera, R.id.button_settings,
                R.id.button_makefoto, R.id.button_details };
        int[] plain = { R.drawable.page_main_background, R.drawable.button_changecamera,
                R.drawable.button_settings, R.drawable.button_makefoto, R.drawable.button_details };
        int[] highlight = { R.drawable.page_main_background_highlight,
                R.drawable.button_changecamera_highlight, R.drawable.button_settings_highlight,
                R.drawable.button_makefoto_highlight, R.drawable.button_details_highlight };
        for (int[] expected : new int[][] { highlight, plain }) {
            main.findViewById(R.id.button_settings).performClick();
            for (int i = 0; i < views.length; i++) {
                assertEquals(expected[i], Screens.drawableOf(main, views[i]));
            }
        }
    }

    @Test
    public void menuSetsEffectAndResolution() throws Exception {
        // The first menu item's submenu lists the offered effects in order. Choosing one applies
        // it to the camera and toasts its name.
        cameraOffers(1, "effect-values", "none,mono,sepia");
        MainActivity main = Screens.camera().get();
        Camera camera = Screens.cameraOf(main.findViewById(R.id.camera_surface_view));
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        Menu effects = menu.getItem(0).getSubMenu();
        assertEquals(3, effects.size());
        assertEquals("sepia", effects.getItem(2).getTitle());
        main.onOptionsItemSelected(effects.getItem(1));
        assertEquals("mono", camera.getParameters().getColorEffect());
        assertEquals("mono", ShadowToast.getTextOfLatestToast());

        // Item id 55 opens the resolution dialog, listing the shadow camera's sizes as WxH.
        // Picking one goes through setResolution, which disconnects and reconnects the camera, so
        // it is fetched again.
        main.onOptionsItemSelected(menu.findItem(55));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(Arrays.asList("320x240", "640x480"), Arrays.asList(items).stream().map(CharSequence::toString).toList());
        shadowOf(dialog).clickOnItem(0);
        Camera reopened = Screens.cameraOf(main.findViewById(R.id.camera_surface_view));
        assertEquals(320, size(reopened).width);
        assertEquals("320x240", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuHasNothingWithoutEffects() {
        // With no effects offered the menu stays empty, and that includes the resolution entry.
        MainActivity main = Screens.camera().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    /** The device's camera, taking a real JPEG picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so the test can set the bytes before the shadow instance exists.
         */
        static byte[] jpeg;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpegCallback) {
            // Only the JPEG callback runs, synchronously, and the shutter and raw callbacks are
            // ignored. The whole of MirroredCameraView's callback, the file write included,
            // therefore finishes inside the click.
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoIsSavedAndOpensAlignmentScreenWhoseRetakeComesBack() throws Exception {
        // A solid 64x48 red picture saved as JPEG at quality 95 stays red enough for the later
        // check that red exceeds 180.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        JpegCamera.jpeg = out.toByteArray();

        // Starting from StartActivity gives the camera screen a parent, so the test can check that
        // closing it also ends the start screen.
        StartActivity start = Screens.start();
        start.findViewById(R.id.button_continue).performClick();
        MainActivity main = Screens.follow(start, MainActivity.class).get();
        Camera camera = Screens.cameraOf(main.findViewById(R.id.camera_surface_view));
        main.findViewById(R.id.button_makefoto).performClick();
        // The wait indicator stays visible while the alignment screen is open and is hidden once
        // Retake brings the user back.
        assertEquals(View.VISIBLE, main.pbWait.getVisibility());
        File file = new File(Environment.getExternalStorageDirectory(), "source_picture.jpg");
        // The JPEG bytes reach the file unchanged, and the preview is running again after the
        // picture.
        assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(camera).isPreviewing());

        FotoResultActivity foto = Screens.follow(main, FotoResultActivity.class).get();
        ImageView shown = foto.findViewById(R.id.foto_result);
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        assertTrue(Color.red(bitmap.getPixel(32, 24)) > 180);
        // Retake returns to a camera screen that stays open. A plain finish of the alignment
        // screen instead closes the camera screen, and that in turn closes the start screen.
        foto.findViewById(R.id.button_updatefoto).performClick();
        Screens.returnTo(main, foto);
        assertFalse(main.isFinishing());
        assertEquals(View.INVISIBLE, main.pbWait.getVisibility());

        main.findViewById(R.id.button_makefoto).performClick();
        FotoResultActivity again = Screens.follow(main, FotoResultActivity.class).get();
        again.finish();
        Screens.returnTo(main, again);
        assertTrue(main.isFinishing());
        Screens.returnTo(start, main);
        assertTrue(start.isFinishing());
    }

    @Test
    public void hintsStepOnFirstVisitOnlyAndDetailsFlashesThenOpensHelp() {
        // The choreographer is paused before the screen is built; the details button must be
        // visible after 3.5 s of idling and hidden one second later.
        ShadowChoreographer.setPaused(true);
        MainActivity main = Screens.camera().get();
        ImageView hints = main.findViewById(R.id.ivHints);
        View details = main.findViewById(R.id.button_details);
        int[] steps = { R.drawable.hints_1, R.drawable.hints_2, R.drawable.hints_3,
                R.drawable.hints_4, R.drawable.hints_12 };
        // Each tap moves the hints overlay to its next image, and the tap on the fifth hides it.
        for (int step : steps) {
            assertEquals(step, Screens.drawableOf(hints.getDrawable()));
            hints.performClick();
        }
        assertEquals(View.GONE, hints.getVisibility());

        Screens.idle(3500);
        assertEquals(View.VISIBLE, details.getVisibility());
        Screens.idle(1000);
        assertEquals(View.INVISIBLE, details.getVisibility());

        details.performClick();
        // From the camera screen, help opens with text id 1.
        assertEquals(1, Screens.follow(main, DetailsActivity.class).get().getIntent()
                .getIntExtra("iDetailTextID", -1));
        // A second camera screen opens with the hints already hidden, because this is no longer
        // the first visit.
        assertEquals(View.GONE, Screens.camera().get().findViewById(R.id.ivHints).getVisibility());
    }
}
