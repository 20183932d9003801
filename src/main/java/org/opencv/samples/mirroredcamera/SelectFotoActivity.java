/*
 * Runs a ten-round picture choice: each round shows the same stored photo twice, each copy changed
 * by mirroring halves of a three-row, two-column grid, and the user taps the copy they prefer.
 * onCreate builds the mirror patterns for the random modes and shows round one. Each tap goes
 * through selectOnScreen, which records the chosen mode, fills pending slots of the next round and
 * adds to the counters in arrayFace, then calls nextScreen for the next pair. After the tenth
 * choice nextScreen returns both arrays to the caller with result code 111 and finishes. A details
 * button flashes, and it opens DetailsActivity only while that flash is running.
 */
package org.opencv.samples.mirroredcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class SelectFotoActivity extends Activity {

	/**
	 * Request code for DetailsActivity; onActivityResult ignores whatever comes back.
	 */
	private static final int ACTIVITY_REQUEST_CODE_DETAILS = 101;

	/**
	 * Rounds shown so far; after the first nextScreen the current round's index is
	 * iSelectFotoCount - 1.
	 */
	int iSelectFotoCount = 0;
	final int nSelectFotoCountMax=10;
	int iSelectFotoTop;
	int iSelectFotoBottom;
	int[] arraySelectRandomTop;
	int[] arraySelectRandomBottom;
	/**
	 * Mode for the left picture of each round. A -1 slot takes the mode that lost the previous
	 * round, and a -2 slot takes a mode set by round one's answer. Example: round one is 0 against
	 * 3, and picking the left (0) turns round two into 3 against 1. The 100 at index 10 is only
	 * read as the slot after the last round and matches neither marker.
	 */
	int[]    arraySelectFotoTop = { 0, -1, 1, -1, 4, -2, 5, 6, 3, 2, 100 };
	/**
	 * Mode for the right picture of each round, filled by the same -1 and -2 rules.
	 */
	int[]    arraySelectFotoBottom = { 3, -2, 2, 4, 5, -1, 4, 7, 0, 1, 100 };
    int[]    arraySelectFotoResult = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 };
    /**
     * One row per mode. Rows 4 to 9 hold three 0/1 values, one per grid row: 0 mirrors the left
     * half onto the right and 1 the right onto the left. Rows 0 to 3 stay zero and generateFrame
     * does not read them.
     */
    int[][]  arraySelectFotoRandom;
    /**
     * Counters 0 to 2 count choices where the left half of grid row 0, 1 or 2 was the mirrored
     * source; counters 3 to 5 count the right half.
     */
    int[]    arrayFace = { 0, 0, 0, 0, 0, 0 };

	ImageView imageViewLeft;
	ImageView imageViewRight;
	ImageView ivHints;
	ProgressBar progressBar;
    Random random;
    private int ivHintsCount = 0;
	/**
	 * True while the flash animation runs; button_details_Click checks it.
	 */
	boolean buttonDetailsShowed = false;

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_foto);

		Random random = new Random();
		arraySelectFotoRandom = new int[10][3];
		for (int i=0;i<4;i++) {
			arraySelectFotoRandom[i][0] = 0; 
			arraySelectFotoRandom[i][0] = 0; 
			arraySelectFotoRandom[i][0] = 0; 
		}

		// Retries until the three values are not all equal and differ from the row above. At i = 4
		// the row above is all zeros, which the first test already rejects.
		for (int i=4;i<10;i++) {
			arraySelectFotoRandom[i][0] = 0; 
			arraySelectFotoRandom[i][0] = 0; 
			arraySelectFotoRandom[i][0] = 0; 
			do {
				arraySelectFotoRandom[i][0] = random.nextInt(2); 
				arraySelectFotoRandom[i][1] = random.nextInt(2);
				arraySelectFotoRandom[i][2] = random.nextInt(2);
			} 
			while (((arraySelectFotoRandom[i][0]==arraySelectFotoRandom[i][1])&&(arraySelectFotoRandom[i][1]==arraySelectFotoRandom[i][2]))||
					((i>0)&&(arraySelectFotoRandom[i][0]==arraySelectFotoRandom[i-1][0])&&(arraySelectFotoRandom[i][1]==arraySelectFotoRandom[i-1][1])&&(arraySelectFotoRandom[i][2]==arraySelectFotoRandom[i-1][2])));
		}

		progressBar = findViewById(R.id.progressBar);
		progressBar.setMax(nSelectFotoCountMax);

		imageViewLeft = findViewById(R.id.foto_result_left);
		imageViewRight = findViewById(R.id.foto_result_right);

		// Round one is drawn before the hint view is looked up.
		nextScreen();

		ivHints = findViewById(R.id.ivHints);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is cleared at once, so the hint image appears only on the first launch.
		if (sharedPrefs.getBoolean("SelectFotoActivity_hints", true)==true){
			SavePreferencesBooleanKey("SelectFotoActivity_hints", false);
			ivHints.setImageResource(R.drawable.hints_13);
		} else {
			ivHints.setVisibility(View.GONE);
		}
	}

	public void ivHints_Click(View v) {
		// The first tap flashes the details button and shows a second hint; the next tap hides the
		// hint.
		if (ivHintsCount==0) {
			ShowButton2sec(findViewById (R.id.button_details));
			ivHints.setImageResource(R.drawable.hints_12);
		} else { ivHints.setVisibility(View.GONE); }
		ivHintsCount++;
	}
	
	public void SavePreferencesBooleanKey(String key, boolean bBooleanValue) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
    	sharedPrefEditor.putBoolean(key, bBooleanValue);
    	sharedPrefEditor.commit();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void nextScreen() {
		// Each call advances one round, up to nSelectFotoCountMax.
		if (iSelectFotoCount<nSelectFotoCountMax) {
			iSelectFotoCount += 1;
			progressBar.setProgress(iSelectFotoCount);

			iSelectFotoTop = arraySelectFotoTop[iSelectFotoCount-1];
			iSelectFotoBottom = arraySelectFotoBottom[iSelectFotoCount-1];
			// Mode values double as row indexes into arraySelectFotoRandom; the tables keep them
			// between 0 and 7.
			arraySelectRandomTop = arraySelectFotoRandom[arraySelectFotoTop[iSelectFotoCount-1]];
			arraySelectRandomBottom = arraySelectFotoRandom[arraySelectFotoBottom[iSelectFotoCount-1]];

			String fileName = Environment.getExternalStorageDirectory().getPath()+"/fc_select_picture.png";
			File imgFile = new  File(fileName);
			random = new Random();

			// If the file is missing, the views keep their old images but the round still
			// advances.
			if(imgFile.exists()){
				Bitmap myBitmapLeft = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				generateBitmap(myBitmapLeft, iSelectFotoTop, arraySelectRandomTop);
				imageViewLeft.setImageBitmap(myBitmapLeft);

				// The file is decoded a second time so each view gets its own bitmap, because
				// generateBitmap edits in place.
				Bitmap myBitmapRight = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				generateBitmap(myBitmapRight, iSelectFotoBottom, arraySelectRandomBottom);
				imageViewRight.setImageBitmap(myBitmapRight);
			}

			ShowButton2sec(findViewById (R.id.button_details));

		}else {
			Intent resultData = new Intent();

	    	resultData.putExtra("FaceArray", arrayFace);
	    	resultData.putExtra("SelectFotoResultArray", arraySelectFotoResult);
			setResult(111, resultData);

			finish(); }
	}

	private void selectOnScreen(int resultCode) {
		// Here index iSelectFotoCount is the next round, whose -1 and -2 slots are filled from
		// this choice.
		arraySelectFotoResult[iSelectFotoCount-1] = (resultCode==111)?arraySelectFotoTop[iSelectFotoCount-1]:arraySelectFotoBottom[iSelectFotoCount-1];
		if (arraySelectFotoTop[iSelectFotoCount]==-1) {
			arraySelectFotoTop[iSelectFotoCount] = (resultCode==111)?arraySelectFotoBottom[iSelectFotoCount-1]:arraySelectFotoTop[iSelectFotoCount-1]; }
		if (arraySelectFotoBottom[iSelectFotoCount]==-1) {
			arraySelectFotoBottom[iSelectFotoCount] = (resultCode==111)?arraySelectFotoBottom[iSelectFotoCount-1]:arraySelectFotoTop[iSelectFotoCount-1];
		}
		if (arraySelectFotoTop[iSelectFotoCount]==-2) { 
			arraySelectFotoTop[iSelectFotoCount] = (arraySelectFotoResult[0]==0)?1:2; }
		if (arraySelectFotoBottom[iSelectFotoCount]==-2) {
			arraySelectFotoBottom[iSelectFotoCount] = (arraySelectFotoResult[0]==0)?1:2; }

		// Mode 0 counts for all six, mode 1 for the left halves, and modes 2 and 3 for the right
		// halves. A random mode counts once per grid row, at its pattern value times 3 plus the
		// row.
		switch(arraySelectFotoResult[iSelectFotoCount-1]){
		case 0:
			for(int i=0; i<6;i++) { arrayFace[i]++; }
			break;
		case 1: 
			for(int i=0; i<3;i++) { arrayFace[i]++; }
			break;
		case 2: 
			for(int i=3; i<6;i++) { arrayFace[i]++; }
			break;
		case 3: 
			for(int i=3; i<6;i++) { arrayFace[i]++; }
			break;
		case 4: case 5: case 6: case 7: case 8: case 9: case 10: 
			// Example: pattern {0,1,1} increments counters 0, 4 and 5.
			arrayFace[arraySelectFotoRandom[arraySelectFotoResult[iSelectFotoCount-1]][0]*3]++;
			arrayFace[arraySelectFotoRandom[arraySelectFotoResult[iSelectFotoCount-1]][1]*3+1]++;
			arrayFace[arraySelectFotoRandom[arraySelectFotoResult[iSelectFotoCount-1]][2]*3+2]++;
			break;
		}
		nextScreen();
	}

	public void generateBitmap(Bitmap bitmap, int iMode, int[] arrayRandom) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// bitmapToMat fills the Mat, generateFrame edits it, and matToBitmap writes the pixels
		// back into the same bitmap.
		Mat mat = new Mat(width, height, CvType.CV_8UC4);
		Utils.bitmapToMat(bitmap, mat);

		generateFrame(mat, iMode, arrayRandom);

		Utils.matToBitmap(mat, bitmap);
		mat.release();
	}

	public void generateFrame(Mat inputPicture, int iMode, int[] arrayRandom) {
		int GRID_SIZE_COLUMNS = 2;
		int GRID_SIZE_ROWS    = 3;
		
		Mat[] cells = new Mat[GRID_SIZE_ROWS * GRID_SIZE_COLUMNS];
		for (int j = 0; j < GRID_SIZE_COLUMNS; ++j) {
			for (int i = 0; i < GRID_SIZE_ROWS; ++i)
			{
				// Even k is the left column and odd k the right, with rows running top to bottom.
				// Submats share pixels with inputPicture, so flipping into a cell edits the
				// picture itself. The right half starts at (cols + 1) / 2, so both halves have the
				// same width, as flip needs, and an odd middle column stays in place.
				int k = i*GRID_SIZE_COLUMNS + j;
				cells[k] = inputPicture.submat(
						(inputPicture.rows() * i) / GRID_SIZE_ROWS, ((i + 1) * inputPicture.rows()) / GRID_SIZE_ROWS,
						((inputPicture.cols() + 1) * j) / GRID_SIZE_COLUMNS, ((j + 1) * inputPicture.cols()) / GRID_SIZE_COLUMNS);
			}
		}

		// Mode 0 leaves the picture unchanged, 1 mirrors the left half onto the right, 2 the right
		// onto the left, 3 flips the whole picture, and 4 to 10 choose per grid row from
		// arrayRandom.
		switch (iMode) {
		case 1: {
			Core.flip(cells[0], cells[1],1);
			Core.flip(cells[2], cells[3],1);
			Core.flip(cells[4], cells[5],1);
		}break;
		case 2: {
			Core.flip(cells[1], cells[0],1);
			Core.flip(cells[3], cells[2],1);
			Core.flip(cells[5], cells[4],1);
		}break;
		case 3: {
			Core.flip(inputPicture,inputPicture,1);
		}break;
		case 4: case 5: case 6: case 7: case 8: case 9: case 10:
			if (arrayRandom[0]==0) { Core.flip(cells[0], cells[1],1); } else { Core.flip(cells[1], cells[0],1); } 
			if (arrayRandom[1]==0) { Core.flip(cells[2], cells[3],1); } else { Core.flip(cells[3], cells[2],1); } 
			if (arrayRandom[2]==0) { Core.flip(cells[4], cells[5],1); } else { Core.flip(cells[5], cells[4],1); } 
			break;
		}
		// Only the submat headers are released; the edited pixels remain in inputPicture.
		for (Mat cell : cells) {
			cell.release();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Both outcomes are only logged; nothing else depends on the result here.
		if (!OpenCVLoader.initDebug()) {
			Log.d("FC", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
		} else {
			Log.d("FC", "OpenCV library found inside package. Using it!");
		}
		// The button flashes again on every resume.
		ShowButton2sec(findViewById (R.id.button_details));
	}

	public void ShowButton2sec(ImageButton myView) {
		// A flash still running is cancelled first, so its end cannot undo this one.
		if (myView.getTag() instanceof Animator) ((Animator) myView.getTag()).cancel();
		buttonDetailsShowed = true;
		myView.setImageResource(R.drawable.button_details);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(myView, "alpha",  1f, 0f);
		fadeOut.setDuration(1000);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(myView, "alpha",  0f, 1f);
		fadeIn.setDuration(500);
		ObjectAnimator rotator = ObjectAnimator.ofFloat(myView, "rotation", 0f, 360f);
		rotator.setDuration(500);
		ObjectAnimator fadeShow = ObjectAnimator.ofFloat(myView, "alpha",  1f, 1f);
		fadeShow.setDuration(3000);
		AnimatorSet animSet = new AnimatorSet();
		// Each builder call relates to fadeOut. fadeIn and fadeShow both start at once, and
		// fadeOut and the rotation begin when both have ended, at 3000 ms. The flash therefore
		// ends after 4000 ms.
		animSet.play(fadeOut).after(fadeShow).after(fadeIn).with(rotator);
		animSet.addListener(new AnimatorListenerAdapter()
    	{
    	      @Override
    	      public void onAnimationEnd(Animator animation)
    	      {
    	    	  buttonDetailsShowed = false;
    	        myView.setImageResource(R.drawable.button_details_hidden);
    	      }
    	});
	    // The set is kept in the view's tag so the next call can cancel it.
	    myView.setTag(animSet);
	    animSet.start();
	}

	public void foto_result_left_Click(View v) {
		// selectOnScreen treats 111 as the left picture and any other code as the right.
		selectOnScreen(111);
	}

	public void foto_result_right_Click(View v) {
		selectOnScreen(112);
	}

	public void button_details_Click(View v) {
		// While the button is hidden, a tap only brings back the flash.
		if (buttonDetailsShowed) {
			Intent launchIntent = new Intent().setClass(this, DetailsActivity.class);
			launchIntent.putExtra("iDetailTextID", 3);
	        startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DETAILS);
		} else {
			ShowButton2sec(findViewById (R.id.button_details));
		}
	}

}
