// Stand-in for OpenCV's Android OpenCVLoader, written for this app: the served OpenCV Android
// package holds only Android-native libraries, which cannot load on this machine, so the natives
// come from org.openpnp:opencv instead.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    private static boolean sLoaded;

    /** Loads OpenCV's natives from the app's own classpath; says whether they are usable. */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                sLoaded = false;
            }
        }
        return sLoaded;
    }

    /** OpenCV Manager is a separate app that is absent here, so the callback is told it failed. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
