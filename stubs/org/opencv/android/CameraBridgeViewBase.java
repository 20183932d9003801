// Stand-in for OpenCV's Android CameraBridgeViewBase, written for this app: the served OpenCV
// Android package holds only Android-native libraries, which cannot load on this machine. It keeps
// the members the app calls: a camera view that starts and stops its listener and hands it the
// camera's frames.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewFrame {
        /** The frame as a CV_8UC4 RGBA Mat. */
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected int mCameraIndex;
    protected int mFrameWidth;
    protected int mFrameHeight;
    /** The preview size asked for; 0 keeps the camera's current one. */
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected Bitmap mCacheBitmap;
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /** Opens the camera and tells the listener the frame size. */
    public void enableView() {
        if (!mEnabled && connectCamera(mMaxWidth, mMaxHeight)) {
            mEnabled = true;
            if (mListener != null) {
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        }
    }

    /** Releases the camera and tells the listener it stopped. */
    public void disableView() {
        if (mEnabled) {
            mEnabled = false;
            disconnectCamera();
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    /** Hands the frame to the listener and draws what it returns on the view's surface. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
        if (modified == null) {
            return;
        }
        if (mCacheBitmap == null || mCacheBitmap.getWidth() != modified.cols()
                || mCacheBitmap.getHeight() != modified.rows()) {
            mCacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(modified, mCacheBitmap);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(mCacheBitmap, (canvas.getWidth() - mCacheBitmap.getWidth()) / 2f,
                    (canvas.getHeight() - mCacheBitmap.getHeight()) / 2f, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
