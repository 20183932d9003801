/*
 * Runs MirroredFaceProcessor on a synthetic 480x640 RGBA frame whose pixels encode their own
 * position, so each output pixel can be traced to its source. Native OpenCV is loaded once for the
 * class and no Robolectric runner is used, so the Mats are real. The tests cover generateFrame's
 * four mirroring modes and the size and orientation of getFace's crop.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** MirroredFaceProcessor on real Mats. */
public class MirroredFaceProcessorTest {

    @BeforeClass
    public static void loadOpenCV() {
        OpenCVLoader.initDebug();
    }

    /** A 480x640 frame whose every pixel tells its own row and column. */
    private static Mat frame() {
        Mat frame = new Mat(480, 640, CvType.CV_8UC4);
        byte[] pixels = new byte[480 * 640 * 4];
        for (int r = 0; r < 480; r++) {
            for (int c = 0; c < 640; c++) {
                // Byte offset of the pixel: four channels per pixel and 640 pixels per row. For
                // example, r=1, c=2 gives (640+2)*4 = 2568.
                int i = (r * 640 + c) * 4;
                pixels[i] = (byte) r;
                pixels[i + 1] = (byte) c;
                // Channels 0 and 1 keep only r and c modulo 256, so channel 2 stores the high
                // parts. For example, r=300, c=600 gives 1*16 + 2 = 18, which keeps every position
                // unique.
                pixels[i + 2] = (byte) (r / 256 * 16 + c / 256);
                pixels[i + 3] = (byte) 255;
            }
        }
        frame.put(0, 0, pixels);
        return frame;
    }

    private static void assertPixel(Mat expected, int r, int c, Mat actual, int row, int col) {
        // A tolerance of 0 demands exact equality on all four channels; the message names the
        // output position.
        assertArrayEquals(row + "," + col, expected.get(r, c), actual.get(row, col), 0);
    }

    @Test
    public void generateFrameMirrorsOneHalfOntoTheOther() {
        Mat in = frame();
        for (boolean rotate : new boolean[] { true, false }) {
            for (boolean left : new boolean[] { true, false }) {
                MirroredFaceProcessor processor = new MirroredFaceProcessor();
                processor.bRotateMirrored = rotate;
                processor.bLeftMirrored = left;
                processor.setupImage(640, 480);
                Mat out = processor.generateFrame(in);
                // A second call returns the same Mat object, so the output buffer is reused
                // between frames.
                assertSame(out, processor.generateFrame(in));
                for (int[] p : new int[][] { { 10, 20 }, { 100, 600 }, { 300, 50 }, { 470, 630 } }) {
                    int r = p[0];
                    int c = p[1];
                    if (rotate) {
                        // Top and bottom halves, the kept one mirrored up or down, both turned left to right.
                        int source = left ? (r < 240 ? 479 - r : r) : (r < 240 ? r : 479 - r);
                        assertPixel(in, source, 639 - c, out, r, c);
                    } else {
                        // Without rotation the halves split at column 320. With left true the
                        // right half is kept and mirrored into the left: c=20 reads column 619.
                        // With left false the left half is kept: c=600 reads column 39.
                        int source = left ? (c < 320 ? 639 - c : c) : (c < 320 ? c : 639 - c);
                        assertPixel(in, r, source, out, r, c);
                    }
                }
            }
        }
    }

    @Test
    public void getFaceReturnsTheTurnedCrop() {
        Mat in = frame();
        Mat face = new MirroredFaceProcessor().getFace(in);
        // The crop is 416 rows by 480 columns, turned a quarter: output (row, col) reads input
        // (479 - col, 575 - row). For example, (0,0) reads (479,575) and (415,479) reads (0,160).
        assertEquals(416, face.rows());
        assertEquals(480, face.cols());
        for (int[] p : new int[][] { { 0, 0 }, { 415, 479 }, { 200, 100 } }) {
            assertPixel(in, 479 - p[1], 575 - p[0], face, p[0], p[1]);
        }
    }
}
