/*
 * Turns a camera image into a mirrored composite. setupImage allocates one RGBA output Mat and
 * splits it into two halves, stacked or side by side, as views into it. generateFrame then writes
 * one half of an input frame and a flipped copy of it into those halves, and returns the same
 * output Mat. getFace returns a rotated and cropped copy of its input; setupImage must run before
 * generateFrame, with the size of the frames that follow.
 */
package org.opencv.samples.mirroredcamera;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MirroredFaceProcessor
{
    /**
     * Static and rewritten by setupImage; GRID_AREA is computed once at class load as 2, which
     * both layouts use.
     */
    private static int        GRID_SIZE_ROWS = 2;
    private static int        GRID_SIZE_COLUMNS = 1;
    private static int        GRID_AREA = GRID_SIZE_COLUMNS * GRID_SIZE_ROWS;
    private Mat               mRgba;
    private Mat[]             mCells;
    
    /**
     * True stacks the halves top and bottom; false places them left and right.
     */
    boolean bRotateMirrored = true;
    /**
     * Chooses which half of the input is kept: true keeps the second (bottom or right) half, false
     * the first.
     */
    boolean bLeftMirrored = true;
    
    public synchronized void setupProcessor() {

    }

    /**
     * The cells are submats, so writes into them land in mRgba. Example: for 640x480 with
     * bRotateMirrored, cell 0 covers rows 0 to 240 and cell 1 rows 240 to 480, both at full width.
     */
    public synchronized void setupImage(int width, int height)
    {
    	if( bRotateMirrored )
    	{
            mRgba = new Mat(height, width, CvType.CV_8UC4);
            mCells = new Mat[GRID_AREA];
            GRID_SIZE_ROWS = 2;
            GRID_SIZE_COLUMNS = 1;
            for (int j = 0; j < GRID_SIZE_COLUMNS; j++) {
                for (int i = 0; i < GRID_SIZE_ROWS; i++) {
                    int k = GRID_SIZE_COLUMNS * i + j;
                    mCells[k] = mRgba.submat((i * height) / GRID_SIZE_ROWS, ((i + 1) * height) / GRID_SIZE_ROWS, (j * width) / GRID_SIZE_COLUMNS, ((j + 1) * width) / GRID_SIZE_COLUMNS);
                }
            }
    	}
    	else
    	{
            mRgba = new Mat(height, width, CvType.CV_8UC4);
            mCells = new Mat[GRID_AREA];
            GRID_SIZE_ROWS = 1;
            GRID_SIZE_COLUMNS = 2;
            for (int j = 0; j < GRID_SIZE_COLUMNS; j++) {
                for (int i = 0; i < GRID_SIZE_ROWS; i++) {
                    int k = GRID_SIZE_COLUMNS * i + j;
                    mCells[k] = mRgba.submat((i * height) / GRID_SIZE_ROWS, ((i + 1) * height) / GRID_SIZE_ROWS, (j * width) / GRID_SIZE_COLUMNS, ((j + 1) * width) / GRID_SIZE_COLUMNS);
                }
            }
    	}
    }

    /**
     * For a 640x480 input, dy is 24 and dx is 32. After the flips and transpose, mat is 640 rows
     * by 480 columns, and the band takes rows 64 to 480 and columns 0 to 480, so copyTo makes mat2
     * 416x480. Input heights not divisible by 20 lose the remainder columns.
     */
    public synchronized Mat getFace( Mat inputPicture ) {
        int dy = inputPicture.rows()/20;
        int dx = inputPicture.cols()/20;
    	Mat mat = new Mat(inputPicture.rows(), inputPicture.cols(),CvType.CV_8UC4);
    	Mat whole = inputPicture.submat(0, inputPicture.rows(), 0, inputPicture.cols());
    	whole.copyTo(mat);
    	whole.release();
        Core.flip(mat, mat, 1);
        Core.transpose(mat, mat);
        Core.flip(mat, mat, 1);
    	Mat mat2 = new Mat( dx * 10,dy * 20,CvType.CV_8UC4);
    	Mat band = mat.submat(dx * 2, dx * 15, 0, dy * 20);
    	band.copyTo(mat2);
    	band.release();
    	mat.release();
        return mat2;
    }

    /**
     * Input must match the size given to setupImage; otherwise the copies reallocate the cells and
     * no longer write into mRgba. The same mRgba is returned on every call and is overwritten by
     * the next one.
     */
    public synchronized Mat generateFrame(Mat inputPicture)
    {
        Mat[] cells = new Mat[GRID_AREA];

        if( bRotateMirrored )
        {
			for (int j = 0; j < GRID_SIZE_COLUMNS; j++) {
			    for (int i = 0; i < GRID_SIZE_ROWS; i++) {
			        int k = GRID_SIZE_COLUMNS * i + j;
			        cells[k] = inputPicture.submat((i*inputPicture.rows()) / GRID_SIZE_ROWS, ((i+1)*inputPicture.rows()) / GRID_SIZE_ROWS, (j*inputPicture.cols()) / GRID_SIZE_COLUMNS, ((j+1)* inputPicture.cols()) / GRID_SIZE_COLUMNS);
			    }
			}
	
			// Flip code 0 turns the kept half upside down into the other cell. The horizontal
			// flips of both cells below then make that cell a 180-degree turn of the kept half and
			// the kept cell its mirror image.
			if( !bLeftMirrored )
			{
			    Core.flip(cells[0], mCells[1], 0);
			    cells[0].copyTo(mCells[0]);
			}
			else
			{
			    Core.flip(cells[1], mCells[0], 0);
			    cells[1].copyTo(mCells[1]);
			}
		    Core.flip(mCells[1],mCells[1], 1);
			Core.flip(mCells[0],mCells[0], 1);
        }
        else
        {
			for (int j = 0; j < GRID_SIZE_COLUMNS; j++) {
			    for (int i = 0; i < GRID_SIZE_ROWS; i++) {
			        int k = GRID_SIZE_COLUMNS * i + j;
			        cells[k] = inputPicture.submat((i*inputPicture.rows()) / GRID_SIZE_ROWS, ((i+1)*inputPicture.rows()) / GRID_SIZE_ROWS, (j*inputPicture.cols()) / GRID_SIZE_COLUMNS, ((j+1)* inputPicture.cols()) / GRID_SIZE_COLUMNS);
			    }
			}
	
    	    // Flip code 1 mirrors the kept half left to right into the other cell, so the two
    	    // halves are symmetric about the centre line.
    	    if( !bLeftMirrored )
            {
    	        Core.flip(cells[0], mCells[1], 1);
    	        cells[0].copyTo(mCells[0]);
            }
            else
            {
                Core.flip(cells[1], mCells[0], 1);
                cells[1].copyTo(mCells[1]);
            }
        }
        
        // Releasing the temporary submats drops only their headers; the input keeps its own data.
        for (int i = 0; i < GRID_AREA; i++) {
            cells[i].release();
        }

        return mRgba;
    }

}
