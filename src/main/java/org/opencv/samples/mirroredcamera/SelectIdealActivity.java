/*
 * Shows a photo from external storage cut into a grid of 2 columns by 3 rows, and lets the user
 * replace any cell with a horizontal mirror of the cell beside it in the same row. onCreate keeps
 * untouched views of each original cell in cellsOriginal, then picks one side per row from the
 * IdealFace extra and mirrors it into myBitmapCurrent. Each cell click runs generateBitmap, which
 * turns the bitmap into a Mat, has generateFrame toggle that cell's inverted flag and writes the
 * result back. Cancel rebuilds that starting state, store writes the shown image to a PNG, and
 * next saves it on a background task and returns the flags to the caller.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class SelectIdealActivity extends Activity {

	private static final int ACTIVITY_REQUEST_CODE_SELECTFOTO = 101;
	/**
	 * Only this request code is acted on in onActivityResult; a result for it finishes this
	 * activity too.
	 */
	private static final int ACTIVITY_REQUEST_CODE_DONE = 102;
	private static final int ACTIVITY_REQUEST_CODE_DETAILS = 103;
	
	String stringSourcePicture; 
	ProgressBar pbWait;
	/**
	 * One flag per cell, indexed row * 2 + column; true means the cell shows the mirror of its row
	 * neighbour. It is returned to the caller as the IdealFaceArray extra.
	 */
	boolean[] inverted;
	ImageView ivHints;
	Mat matOriginal;
	/**
	 * Views into matOriginal that are never written, so they stay the source for both restoring
	 * and mirroring a cell.
	 */
	Mat[] cellsOriginal;
	/**
	 * Six values; for row k, entry k is compared with entry k + 3 to choose which side of that row
	 * is mirrored first.
	 */
	int[] arrayFace;
	Bitmap myBitmapOriginal;
	Bitmap myBitmapCurrent;
	

	/**
	 * Counts hint taps, so ivHints_Click can step through the hint images in order.
	 */
	private int ivHintsCount = 0; 
	boolean buttonDetailsShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ideal);
		inverted = new boolean[] { false, false, false, false, false, false };

		// read input parameters
		Intent intent = getIntent();
		// Read without a null check, so the caller must pass an array of at least six ints.
		arrayFace = intent.getIntArrayExtra("IdealFace");
		pbWait = findViewById(R.id.pbWait);

		// read source picture from disk
		ImageView imageView = findViewById(R.id.foto_src);
		stringSourcePicture = Environment.getExternalStorageDirectory().getPath() + "/fc_lucher_picture.png";
		File imgFile = new File(stringSourcePicture);
		if(imgFile.exists()) {
			myBitmapOriginal = BitmapFactory.decodeFile(imgFile.getAbsolutePath());												
			imageView.setImageBitmap(myBitmapOriginal);              
			// Decoded a second time so edits to the current bitmap never reach myBitmapOriginal,
			// which cancel shows again.
			myBitmapCurrent = BitmapFactory.decodeFile(imgFile.getAbsolutePath());			
			// generate 6 original pieces of selected picture
			int width = myBitmapOriginal.getWidth();
			int height = myBitmapOriginal.getHeight();
			matOriginal = new Mat(width, height, CvType.CV_8UC4);
			Utils.bitmapToMat(myBitmapOriginal, matOriginal);
			int GRID_SIZE_COLUMNS = 2;
			int GRID_SIZE_ROWS = 3; 						
			cellsOriginal = new Mat[GRID_SIZE_COLUMNS * GRID_SIZE_ROWS];		
			for (int j = 0; j < GRID_SIZE_COLUMNS; ++j) {
				for (int i = 0; i < GRID_SIZE_ROWS; ++i) {
					// Cell index is row * 2 + column, so even indices are the left half and odd
					// the right: 0/1 top, 2/3 middle, 4/5 bottom. With 601 rows the bands are
					// 0-200, 200-400 and 400-601, so integer division leaves no gap or overlap. The
					// right half starts at (cols + 1) / 2, so both halves have the same width, as
					// flip needs, and an odd middle column stays in place.
					cellsOriginal[i * GRID_SIZE_COLUMNS + j] = matOriginal.submat(i * matOriginal.rows() / GRID_SIZE_ROWS, (i
							+ 1)
							* matOriginal.rows() / GRID_SIZE_ROWS, j
							* (matOriginal.cols() + 1) / GRID_SIZE_COLUMNS, (j + 1)
							* matOriginal.cols() / GRID_SIZE_COLUMNS);					
				}
			}									
						
			// set the "face" picture
			if (arrayFace[0] > arrayFace[3]) {
				// With inverted all false, this first toggle sets the flag, so the top-left cell
				// becomes the mirror of top-right. On a tie the else branch mirrors the right cell
				// instead.
				generateBitmap(myBitmapCurrent, 0);
			} else {
				generateBitmap(myBitmapCurrent, 1);
			}
			if (arrayFace[1] > arrayFace[4]) {
				generateBitmap(myBitmapCurrent, 2);
			} else {
				generateBitmap(myBitmapCurrent, 3);
			}
			if (arrayFace[2] > arrayFace[5]) {
				generateBitmap(myBitmapCurrent, 4);
			} else {
				generateBitmap(myBitmapCurrent, 5);
			}		
			imageView.setImageBitmap(myBitmapCurrent);              
		}

		// Load ImageView control
		ivHints = findViewById(R.id.ivHints);
		// Load enable\disable Hints from option
		SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(SelectIdealActivity.this);
		if (globalPreferences.getBoolean("SelectIdealActivity_hints", true)) {
			// Written false right away, so the hints appear only on the first launch, since the
			// stored default is true.
			SavePreferencesBooleanKey("SelectIdealActivity_hints", false);
			ivHints.setImageResource(R.drawable.hints_9);
		}else {
			// GONE removes the hint overlay from layout as well as hiding it.
			ivHints.setVisibility(View.GONE);
		}

	}
	/**
	 * Each tap moves to the next hint: taps one to three show hints 10 to 12, and the third also
	 * flashes the details button. Any later tap hides the overlay, and the count keeps rising.
	 */
	public void ivHints_Click(View view) {
		if (ivHintsCount == 0) {
			ivHints.setImageResource(R.drawable.hints_10);
		}
		else if (ivHintsCount == 1) {
			ivHints.setImageResource(R.drawable.hints_11);
		}
		else if (ivHintsCount == 2) {
			ShowButton2sec(findViewById(R.id.button_details));
			ivHints.setImageResource(R.drawable.hints_12);
		}
		else {
			ivHints.setVisibility(View.GONE);
		}
		
		ivHintsCount++;
	}

	public void SavePreferencesBooleanKey(String key, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit writes the preference synchronously; its boolean result is not checked.
		editor.commit();
	}

	@Override
	public void onResume()
	{
		super.onResume();
				
		// initDebug loads the OpenCV library bundled with the app. Both outcomes are only logged,
		// and nothing here waits on the result.
		if (!OpenCVLoader.initDebug()) {
			Log.d("FC", "Internal OpenCV library not found. Using OpenCV Manager for initialization");	         
	    } else {
	        Log.d("FC", "OpenCV library found inside package. Using it!");
	    }
	
		// The details button flashes each time the activity returns to the foreground, not only on
		// first start.
		ShowButton2sec(findViewById(R.id.button_details));
	}
	
	public void ShowButton2sec(ImageButton myView) {
		// A flash still running is cancelled first, so its end cannot undo this one.
		if (myView.getTag() instanceof Animator) ((Animator) myView.getTag()).cancel();
		// Set after the cancel above, because cancelling a running AnimatorSet runs its
		// onAnimationEnd, which clears this flag.
		buttonDetailsShowed = true;//on again
		myView.setImageResource(R.drawable.button_details);
		// fade out
		ObjectAnimator fadeAway = ObjectAnimator.ofFloat(myView, "alpha", 1f, 0f);
		fadeAway.setDuration(1000);
		// fade in
		ObjectAnimator fadeBack = ObjectAnimator.ofFloat(myView, "alpha", 0f, 1f);
		fadeBack.setDuration(500);

		// rotate 360 degree
		ObjectAnimator rotate = ObjectAnimator.ofFloat(myView, "rotation", 0f, 360f);
		rotate.setDuration(500);

		// keep visible for 3 sec.
		ObjectAnimator alphaWait3sec = ObjectAnimator.ofFloat(myView, "alpha", 1f, 1f);
		alphaWait3sec.setDuration(3000);

		final AnimatorSet animSet = new AnimatorSet();        
		// Each Builder call relates to fadeAway. Fade-out and rotation start only once both the
		// 3000 ms hold and the 500 ms fade-in have ended, so the set runs about 4000 ms.
		animSet.play(fadeAway).after(alphaWait3sec).after(fadeBack).with(rotate);        

		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Also runs when the set is cancelled, so the button is left in its hidden state
				// either way.
				buttonDetailsShowed = false;//hidden
				myView.setImageResource(R.drawable.button_details_hidden);
			}
		});

		// Stored on the view so the next call can find and cancel this set.
		myView.setTag(animSet);
		animSet.start();
	}

	public void button_details_Click(View view) {

		// While the button is flashing, a tap opens the details screen with text id 5; once
		// hidden, a tap only flashes it again.
		if(buttonDetailsShowed) {
			Intent launchIntent = new Intent().setClass(this, DetailsActivity.class);
			
			// Make it a subactivity so we know when it returns
			launchIntent.putExtra("iDetailTextID", 5);
			startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DETAILS);	
		}
		else {
			ShowButton2sec(findViewById(R.id.button_details));		
		}
	}	
	
	public void button_cancel_Click(View view) {
		// read source picture from disk
		stringSourcePicture = Environment.getExternalStorageDirectory().getPath() + "/fc_lucher_picture.png";
		File imgFile = new File(stringSourcePicture);
		if(imgFile.exists()) {
			// Only reloaded when the file still exists; otherwise the current, edited bitmap is
			// reused as the base.
			myBitmapCurrent = BitmapFactory.decodeFile(imgFile.getAbsolutePath());			
		}
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapOriginal); 				
		// Reset before regenerating, because generateFrame toggles flags; with all false, each
		// call below sets its flag and mirrors, repeating onCreate's starting choice.
		inverted = new boolean[] { false, false, false, false, false, false };		
		// set the "face" picture
		if (arrayFace[0] > arrayFace[3]) {
			generateBitmap(myBitmapCurrent, 0);
		} else {
			generateBitmap(myBitmapCurrent, 1);
		}
		if (arrayFace[1] > arrayFace[4]) {
			generateBitmap(myBitmapCurrent, 2);
		} else {
			generateBitmap(myBitmapCurrent, 3);
		}
		if (arrayFace[2] > arrayFace[5]) {
			generateBitmap(myBitmapCurrent, 4);
		} else {
			generateBitmap(myBitmapCurrent, 5);
		}	
			
		imageView.setImageBitmap(myBitmapCurrent);                 
	}	
	
	public void button_store_Click(View view) {
		ImageView ivv = findViewById(R.id.foto_src);
		// The drawing cache is what the view renders at its own on-screen size, so the PNG matches
		// the screen, not myBitmapCurrent's resolution.
		ivv.buildDrawingCache();

		Bitmap bm = ivv.getDrawingCache();
		OutputStream fOut = null;
		Uri outputFileUri = null;
		try {
			File root = new File(
					Environment.getExternalStorageDirectory().getPath());
			File sdImageFile = new File(root, "FaceControl" + ".png");
			outputFileUri = Uri.fromFile(sdImageFile);
			fOut = new FileOutputStream(sdImageFile);
		} catch (Exception e) {
			Toast.makeText(this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();

		}
		try {
			// PNG is lossless, so the quality 100 is ignored. If opening the file failed, fOut is
			// null and this block ends in the empty catch with no success toast.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			Toast.makeText(this, "File saved as" + outputFileUri.getPath(), Toast.LENGTH_LONG).show();

		} catch (Exception e) {
		}	
	}

	/**
	 * Same capture as button_store_Click but with a caller-chosen name and no success toast. It
	 * runs from SaveBitmapTask off the UI thread.
	 */
	private void saveImageViewBitmap(String filename) {

		ImageView ivv = findViewById(R.id.foto_src);
		ivv.buildDrawingCache();

		Bitmap bm = ivv.getDrawingCache();
		OutputStream fOut = null;
		Uri outputFileUri = null;
		try {
			File root = new File(Environment.getExternalStorageDirectory().getPath());
			File sdImageFile = new File(root, filename);
			outputFileUri = Uri.fromFile(sdImageFile);
			fOut = new FileOutputStream(sdImageFile);
		} catch (Exception e) {
			// This runs on a save task's background thread, where no toast can be made.
			runOnUiThread(() -> Toast.makeText(this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show());

		}
		try {
			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();

		} catch (Exception e) {
		}
	}	
	
	public void button_fotonext_Click(View view) {
		SaveBitmapTask saveBitmapTask = new SaveBitmapTask();
		saveBitmapTask.execute();
	}

	/**
	 * Shows the progress bar, saves the shown image as fc_ideal_picture.png in the background,
	 * then returns the inverted flags and finishes the activity.
	 */
	class SaveBitmapTask extends AsyncTask<Void, Void, Void>	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pbWait.setVisibility(View.VISIBLE);			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			saveImageViewBitmap("fc_ideal_picture.png");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Intent resultData = new Intent();
			resultData.putExtra("IdealFaceArray", inverted);			
			// 111 is the result code the caller receives together with the flags.
			setResult(111, resultData);
			finish();
		}
	}
	
	/**
	 * The bitmap is edited in place: it is copied into a 4-channel Mat, one cell is changed, and
	 * the Mat is written back into the same bitmap.
	 */
	public void generateBitmap(Bitmap bitmap, int iMode) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Mat mat = new Mat(width, height, CvType.CV_8UC4);
		Utils.bitmapToMat(bitmap, mat);
		generateFrame(mat, iMode);     		
		Utils.matToBitmap(mat, bitmap);
	}
	
	/**
	 * Needs cellsOriginal built in onCreate and an image of the original's size, so both cell
	 * grids match. Each call flips one flag and redraws that cell. Example: iMode 2 once puts the
	 * mirror of the original middle-right cell in middle-left; calling it again copies the
	 * original middle-left back.
	 */
	public void generateFrame(Mat inputPicture, int iMode) {
    	// split to 6 pieces 
    	int GRID_SIZE_COLUMNS = 2;  
    	int GRID_SIZE_ROWS = 3;    	
    	Mat cells[] = new Mat[GRID_SIZE_COLUMNS * GRID_SIZE_ROWS];    	
        for (int j = 0; j < GRID_SIZE_COLUMNS; ++j) {
            for (int i = 0; i < GRID_SIZE_ROWS; ++i) {
                // These cells are views into inputPicture, so copying or flipping into them edits
                // inputPicture in place. Both halves have the width of cellsOriginal's.
                cells[i * GRID_SIZE_COLUMNS + j] =  inputPicture.submat(inputPicture.rows()*i/GRID_SIZE_ROWS, (i+1)*inputPicture.rows()/GRID_SIZE_ROWS, (inputPicture.cols()+1)*j/GRID_SIZE_COLUMNS, (j+1)*inputPicture.cols()/GRID_SIZE_COLUMNS);
            }
        }
    	
    	
    	// Flipped before the branch, so repeated calls on the same cell alternate between mirror
    	// and original.
    	inverted[iMode] = !inverted[iMode];    	
    	if (iMode == 0) {    		
        	if (inverted[iMode]) {
    			// Flip code 1 mirrors around the vertical axis, left to right, so a right-half
    			// cell reads as a left-half one.
    			Core.flip(cellsOriginal[1], cells[0], 1);     	                		    			
    		}
    		else {
    			//copy l1
    			cellsOriginal[0].copyTo(cells[0]);    		    			    			    			    			
    		}    		        			
    	}
    	else if (iMode == 1) {    		
        	if (inverted[iMode]) {
    			Core.flip(cellsOriginal[0], cells[1], 1);                 		    			
    		}
    		else {
    			//copy r1
    			cellsOriginal[1].copyTo(cells[1]);             	
    		}        		    		
    	}  
    	else if (iMode == 2) {    		
        	if (inverted[iMode]) {
    			Core.flip(cellsOriginal[3], cells[2], 1);     	                		    			
    		}
    		else {
    			cellsOriginal[2].copyTo(cells[2]);    		    			
    		}    		        			
    	}
    	else if (iMode == 3) {    		
        	if (inverted[iMode]) {
    			Core.flip(cellsOriginal[2], cells[3], 1);                 		    			
    		}
    		else {
    			cellsOriginal[3].copyTo(cells[3]);             	
    		}        		    		
    	}    	
    	else if (iMode == 4) {    		
        	if (inverted[iMode]) {
    			Core.flip(cellsOriginal[5], cells[4], 1);     	                		    			
    		}
    		else {
    			cellsOriginal[4].copyTo(cells[4]);    		    			
    		}    		        			
    	}
    	else if (iMode == 5) {    		
        	if (inverted[iMode]) {
    			Core.flip(cellsOriginal[4], cells[5], 1);                 		    			
    		}
    		else {
    			cellsOriginal[5].copyTo(cells[5]);             	
    		}        		    		
    	}     	
    }
    
    /**
     * Left cells use the even modes 0, 2 and 4 and right cells the odd modes 1, 3 and 5. Each tap
     * toggles one cell and redisplays the same bitmap.
     */
    public void foto_result_l1_Click(View v) {
		generateBitmap(myBitmapCurrent, 0);
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapCurrent);		
	}
    public void foto_result_l2_Click(View v) {
		generateBitmap(myBitmapCurrent, 2);
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapCurrent);		
	}
    public void foto_result_l3_Click(View v) {
		generateBitmap(myBitmapCurrent, 4);
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapCurrent);		
	}
    
    public void foto_result_r1_Click(View v) {
		generateBitmap(myBitmapCurrent, 1);
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapCurrent);
	}    
    public void foto_result_r2_Click(View v) {
		generateBitmap(myBitmapCurrent, 3);
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapCurrent);
	}
    public void foto_result_r3_Click(View v) {
		generateBitmap(myBitmapCurrent, 5);
		ImageView imageView = findViewById(R.id.foto_src);
		imageView.setImageBitmap(myBitmapCurrent);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the details screen match no case and are ignored.
		switch(requestCode) {
			case ACTIVITY_REQUEST_CODE_DONE:
				finish();
				break;	
			
		}
	}	
	

}
