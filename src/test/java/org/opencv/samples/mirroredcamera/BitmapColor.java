package org.opencv.samples.mirroredcamera;

import android.graphics.Color;

/** Test helper: tells the test photo's red and blue halves apart, with room for JPEG's blur. */
final class BitmapColor {
    private BitmapColor() {
    }

    static boolean isRed(int color) {
        return Color.red(color) > 150 && Color.blue(color) < 100;
    }

    static boolean isBlue(int color) {
        return Color.blue(color) > 150 && Color.red(color) < 100;
    }
}
