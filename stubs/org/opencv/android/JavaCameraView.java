// Stand-in for OpenCV's Android JavaCameraView, written for this app: the served OpenCV Android
// package holds only Android-native libraries, which cannot load on this machine. It drives
// android.hardware.Camera and turns its NV21 preview frames into RGBA Mats.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Opens the camera and, on its callback thread, converts each NV21 preview frame to RGBA and draws
 * it; OpenCV's class hands frames to a worker thread.
 */
public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    private static final String TAG = "JavaCameraView";

    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        try {
            mCamera = Camera.open(mCameraIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera " + mCameraIndex + " cannot be opened", e);
            mCamera = null;
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (width > 0 && height > 0) {
            // OpenCV's class picks a supported size within these bounds instead.
            params.setPreviewSize(width, height);
            mCamera.setParameters(params);
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        final Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return rgba;
            }
        });
        yuv.release();
        rgba.release();
    }
}
