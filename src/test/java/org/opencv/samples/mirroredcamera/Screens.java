package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: reaches screens the way a user does and reads what they show. */
final class Screens {
    private Screens() {
    }

    /** The start screen, launched from the manifest's launcher intent with the given extras. */
    static StartActivity start(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.opencv.samples.mirroredcamera");
        return Robolectric.buildActivity(StartActivity.class, intent.putExtras(extras)).setup().get();
    }

    static StartActivity start() {
        return start(new Intent());
    }

    /** Checks that from started the given screen for a result, and opens that screen. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Hands the screen's result back to the screen that started it, as Android does. */
    static void returnTo(Activity caller, Activity finished) {
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The camera screen, reached from the start screen's Continue button. */
    static ActivityController<MainActivity> camera() {
        StartActivity start = start();
        start.findViewById(R.id.button_continue).performClick();
        return follow(start, MainActivity.class);
    }

    /** A photo whose left half is red and right half blue, as the camera would have saved it. */
    static void photo(int width, int height) throws Exception {
        picture("source_picture.jpg", width, height, Bitmap.CompressFormat.JPEG);
    }

    /** A picture whose left half is red and right half blue, saved under the given name. */
    static void picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.rgb(40, 40, 200));
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            picture.compress(format, 95, out);
        }
    }

    static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static Bitmap shown(Activity activity, int viewId) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable()).getBitmap();
    }

    /** The page a web view shows. Text given to loadData is a data URL, so a '#' starts its fragment. */
    static String page(Activity activity, int webViewId) {
        ShadowWebView web = shadowOf((WebView) activity.findViewById(webViewId));
        if (web.getLastLoadDataWithBaseURL() != null) {
            return web.getLastLoadDataWithBaseURL().data;
        }
        return Uri.parse("data:," + web.getLastLoadData().data).getSchemeSpecificPart();
    }

    static Camera cameraOf(MirroredCameraView view) throws Exception {
        Field field = JavaCameraView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(view);
    }

    static int drawableOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static int drawableOf(Activity activity, int viewId) {
        return drawableOf(((ImageView) activity.findViewById(viewId)).getDrawable());
    }

    /** Lets time pass on the main looper a frame at a time, so animations run as on a device. */
    static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
