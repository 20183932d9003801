// Stand-in for OpenCV's Android Utils, written for this app: the served OpenCV Android package
// holds only Android-native libraries, which cannot load on this machine. The pixel copies are
// done in Java between ARGB_8888 bitmaps and CV_8UC4 RGBA Mats.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Copies the bitmap's pixels into mat, (re)allocated as height x width CV_8UC4 RGBA. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Copies a CV_8UC4 RGBA mat of the bitmap's size into the bitmap. As on a device, this writes
     * into immutable bitmaps too, such as those BitmapFactory returns.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        Bitmap source = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.allocate(source.getByteCount());
        source.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bmp.copyPixelsFromBuffer(buffer);
    }
}
