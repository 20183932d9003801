// Stand-in for OpenCV's Android loader callback, written for this app: the served OpenCV Android
// package holds only Android-native libraries, which cannot load on this machine.
package org.opencv.android;

public interface LoaderCallbackInterface {
    /** OpenCV's natives are loaded and ready. */
    int SUCCESS = 0;
    /** OpenCV could not be loaded; initAsync reports this, as OpenCV Manager is absent here. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
