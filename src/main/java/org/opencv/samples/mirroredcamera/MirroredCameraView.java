package org.opencv.samples.mirroredcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.android.JavaCameraView;

/**
 * The camera screen's view: the camera's preview sizes, colour effects and flash, and the photo
 * that opens the alignment screen.
 */
public class MirroredCameraView extends JavaCameraView {

    private static final String TAG = "MirroredCameraView";

    /** Whether the torch is on; MainActivity resets it before each enable. */
    public static boolean isFlashLightON = false;

    public MirroredCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Camera.Size> getResolutionList() {
        return mCamera.getParameters().getSupportedPreviewSizes();
    }

    public Camera.Size getResolution() {
        return mCamera.getParameters().getPreviewSize();
    }

    /** Reconnects the camera at the given size; the listener is not started again. */
    public void setResolution(Camera.Size resolution) {
        disconnectCamera();
        mMaxWidth = resolution.width;
        mMaxHeight = resolution.height;
        connectCamera(mMaxWidth, mMaxHeight);
    }

    /** The colour effects the camera supports, or null when it has none. */
    public List<String> getEffectList() {
        return mCamera.getParameters().getSupportedColorEffects();
    }

    public String getEffect() {
        return mCamera.getParameters().getColorEffect();
    }

    public void setEffect(String effect) {
        Camera.Parameters params = mCamera.getParameters();
        params.setColorEffect(effect);
        mCamera.setParameters(params);
    }

    /** Toggles the torch. */
    public void setupCameraFlashLight() {
        isFlashLightON = !isFlashLightON;
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(isFlashLightON ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
    }

    /**
     * Takes a picture, writes its JPEG to fileName and opens the alignment screen for a result;
     * the preview goes on meanwhile.
     */
    public void takePicture(final String fileName) {
        mCamera.setPreviewCallback(null);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                camera.startPreview();
                camera.setPreviewCallback(MirroredCameraView.this);
                try (FileOutputStream out = new FileOutputStream(fileName)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot write " + fileName, e);
                }
                Activity activity = (Activity) getContext();
                activity.startActivityForResult(new Intent(activity, FotoResultActivity.class),
                        MainActivity.ACTIVITY_REQUEST_CODE_RESULTACTIVITY);
            }
        });
    }
}
