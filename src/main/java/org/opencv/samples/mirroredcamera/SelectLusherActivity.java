/*
 * Runs ten rounds of paired colour choices over a photo loaded from external storage. In each
 * round, nextScreen decodes the two colour codes for that round from arraySelectTop and
 * arraySelectBottom and paints them over the two copies of the photo. A tap on either copy records
 * the picked code and the rejected code, then calls nextScreen again. Later rounds replay earlier
 * answers through negative codes, and after round ten three recorded codes go back to the caller.
 * A details button flashes on a timed animation and opens a details screen only while it is
 * visible.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class SelectLusherActivity extends Activity {

	/**
	 * Request code for the details screen; onActivityResult ignores that screen's result.
	 */
	private static final int ACTIVITY_REQUEST_CODE_DETAILS = 101;

	ImageView imageViewLeftUp;
	ImageView imageViewLeftDn;
	
	ImageView imageViewLeftUpTop;
	ImageView imageViewLeftDnTop;
	
	Random random;
	
	ProgressBar progressBar;
	
	/**
	 * Colour codes shown this round, as returned by setImageViewBG: index 0 on the top view, index
	 * 1 on the bottom view.
	 */
	int arrayColor[] = {0, 0};
	/**
	 * Picked code per round, indexed by round minus one.
	 */
	int arrayLucher[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Rejected code per round, indexed by round minus one.
	 */
	int arrayLucher2[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	// Non-negative entries are colour indices; -1..-10 reuse an earlier pick from arrayLucher,
	// values below -10 reuse an earlier pick from arrayLucher2
	int arraySelectTop[] = 	  {0, 2, 4, 6,  -1, -3, -5, -11, -13, -18, 100};
	/**
	 * Read at index round minus one, and the count never exceeds 10, so only entries 0..9 are
	 * read. In round 5 the top code -1 gives arrayLucher[0] and the bottom code -2 gives
	 * arrayLucher[1], the picks of rounds 1 and 2. In round 10 the bottom code -19 gives
	 * arrayLucher2[8], the code rejected in round 9.
	 */
	int arraySelectBottom[] = {1, 3, 5, 7,  -2, -4, -6, -12, -14, -19, 100};
	/**
	 * Current round: 0 before the first nextScreen call and 1..10 afterwards.
	 */
	int iSelectLucherCount = 0;
	
	private int ivHintsCount = 0;
	ImageView ivHints;

	List<Integer> iUsedColors = new ArrayList<Integer>();
	/**
	 * True while the flash animation runs; button_details_Click opens details only then.
	 */
	boolean buttonDetailsShowed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_lusher);

		progressBar = findViewById(R.id.progressBar);
		// Ten steps, one per round, matching the ten-round limit in nextScreen.
		progressBar.setMax(10);
		
		imageViewLeftUp = findViewById(R.id.foto_result_leftup);
		imageViewLeftDn = findViewById(R.id.foto_result_leftdn);
		
		imageViewLeftUpTop = findViewById(R.id.foto_result_leftupt);
		imageViewLeftDnTop = findViewById(R.id.foto_result_leftdnt);
		
	
		String fileName = Environment.getExternalStorageDirectory().getPath() + "/fc_ideal_picture.png";
		File imgFile = new  File(fileName);
		random = new Random();
		
		// Without the picture nextScreen is never called, so no round starts and both tap handlers
		// return early.
		if(imgFile.exists()){
		    		
	    	Bitmap myBitmapIdealFoto = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    	// Mode 0 leaves the pixels unchanged, so the bitmap passes through OpenCV and back as
	    	// it was, and both views show that same bitmap.
	    	generateBitmap(myBitmapIdealFoto);   
	    	
	    	imageViewLeftUp.setImageBitmap(myBitmapIdealFoto);
			imageViewLeftDn.setImageBitmap(myBitmapIdealFoto);
			
			nextScreen();
		}
		
		ivHints = findViewById(R.id.ivHints);
		
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean hints = sharedPreferences.getBoolean("SelectLucherActivity_hints",true);  
	    
	    // The flag is cleared at once, so the hints appear only on the first launch that finds no
	    // stored value.
	    if(hints == true)
	    {
	    	SavePreferencesBooleanKey("SelectLucherActivity_hints", false);
	    	ivHints.setImageResource(R.drawable.hints_14);
	    }
	    else
	    {
	    	ivHints.setVisibility(View.GONE);
	    }	
	}
	
	public void ivHints_Click(View v)
	{
		// The first tap flashes the details button and swaps in the second hint image; any later
		// tap hides the hint.
		if(ivHintsCount == 0)
		{
			ShowButton2sec(findViewById(R.id.button_details));	
			
			ivHints.setImageResource(R.drawable.hints_12);
		}
		else
		{
			ivHints.setVisibility(View.GONE);	
		}
		
		ivHintsCount++;
	}
	
	public void SavePreferencesBooleanKey(String key, boolean value)
	{
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}
	
	public void generateBitmap(Bitmap picture)
	{
		int width = picture.getWidth();
		int height = picture.getHeight();
		Mat modifiedPicture = new Mat(width, height, CvType.CV_8UC4);
		Utils.bitmapToMat(picture, modifiedPicture);
		generateFrame(modifiedPicture, 0);
		// Writes back into the same Bitmap object, so the caller's bitmap carries whatever
		// generateFrame changed.
		Utils.matToBitmap(modifiedPicture, picture);	
	}
	
	private void nextScreen()
	{
		if(iSelectLucherCount < 10)
		{
			iSelectLucherCount++;
			
			progressBar.setProgress(iSelectLucherCount);
			
			iUsedColors = new ArrayList<Integer>();
			
			// TOP
			int iColor = arraySelectTop[iSelectLucherCount - 1];
			// A code -n with n in 1..10 becomes arrayLucher[n-1], and a code below -10 becomes
			// arrayLucher2[-code-11]; for example, -13 reads arrayLucher2[2].
			if(iColor < 0)
			{
				if(iColor < -10)
				{
					iColor = arrayLucher2[-iColor - 11];	
				}
				else
				{
					iColor = arrayLucher[-iColor - 1];
				}
			}
			
			int iColorTop = iColor;
			// BOTTOM
			iColor = arraySelectBottom[iSelectLucherCount - 1];
			// Same decoding as for the top code.
			if(iColor < 0)
			{
				if(iColor < -10)
				{
					iColor = arrayLucher2[-iColor - 11];	
				}
				else
				{
					iColor = arrayLucher[-iColor - 1];
				}
			}
			
			int iColorBottom = iColor;
			
			// setImageViewBG returns the code it was given, so arrayColor keeps the codes the tap
			// handlers record.
			arrayColor[0] = setImageViewBG(imageViewLeftUpTop, iColorTop);
			arrayColor[1] = setImageViewBG(imageViewLeftDnTop, iColorBottom);		
			
		    ShowButton2sec(findViewById(R.id.button_details));	
		}
		else
		{
	   		// Reached from the tap that answers round 10. The result carries the pick and the
	   		// rejected code of round 7 and the rejected code of round 10.
	   		Intent resultData = new Intent();
			resultData.putExtra("LucherColorsArray", new int[] { arrayLucher[6], arrayLucher2[6], arrayLucher2[9] });
			setResult(111, resultData);

			finish();
		}
	}
	
	/**
	 * Codes 0..7 map to colour drawables; any other code leaves the view's image unchanged. The
	 * code is returned as given.
	 */
	private int setImageViewBG(ImageView imageView, int iMode)
	{
		switch (iMode) {
		case 0:
			imageView.setImageResource(R.drawable.l1);
			break;
		
		case 1:
			imageView.setImageResource(R.drawable.l2);
			break;
		
		case 2:
			imageView.setImageResource(R.drawable.l3);
			break;
			
		case 3:
			imageView.setImageResource(R.drawable.l4);
			break;
			
		case 4:
			imageView.setImageResource(R.drawable.l6);
			break;
			
		case 5:
			imageView.setImageResource(R.drawable.l7);
			break;
			
		case 6:
			imageView.setImageResource(R.drawable.l8);
			break;
			
		case 7:
			imageView.setImageResource(R.drawable.l9);
			break;
			
		
		default:
			break;
		}
		
		return iMode;
	}
	
	/**
	 * Splits the picture into a grid of 3 rows by 2 columns of submats that share its pixels, so
	 * flipping into a cell writes into inputPicture. Cell k is row*2 + column, so cells 0/1, 2/3
	 * and 4/5 are the left and right halves of each row band.
	 */
	public void generateFrame(Mat inputPicture, int iMode)
	{
		final int GRID_SIZE_COLUMNS = 2; 
		final int GRID_SIZE_ROWS = 3;
		Mat[] cells = new Mat[GRID_SIZE_COLUMNS * GRID_SIZE_ROWS];
		for (int j = 0; j < GRID_SIZE_COLUMNS; ++j) 
		{
			for (int i = 0; i < GRID_SIZE_ROWS; ++i) 
			{
				int k = i * GRID_SIZE_COLUMNS + j;
				// Integer bounds: 300 rows give bands 0-100, 100-200 and 200-300, while 7 rows
				// give 0-2, 2-4 and 4-7, so the last band takes the remainder.
				cells[k] = inputPicture.submat(i * inputPicture.rows() / GRID_SIZE_ROWS, (i + 1) * inputPicture.rows() / GRID_SIZE_ROWS, j * inputPicture.cols() / GRID_SIZE_COLUMNS, (j + 1) * inputPicture.cols() / GRID_SIZE_COLUMNS);
			}
		}
		
		switch (iMode) {
			case 0:
				// Do nothing
				break;
				
			case 1:
				// Mode 1 mirrors each left cell horizontally into its right neighbour, making each
				// band symmetric about its centre; mode 2 does the same from the right cells.
				Core.flip(cells[0], cells[1], 1);
				Core.flip(cells[2], cells[3], 1);
				Core.flip(cells[4], cells[5], 1);
				break;
			case 2:
				Core.flip(cells[1], cells[0], 1);
				Core.flip(cells[3], cells[2], 1);
				Core.flip(cells[5], cells[4], 1);
				break;
			case 3:
				// Mirrors the whole picture in place.
				Core.flip(inputPicture, inputPicture, 1);
				break;
			case 4:
				// For each row band, nextInt(4) values of 0 or 2 mirror left into right and 1 or 3
				// mirror right into left, so each band picks a side with even odds.
				int iCell = random.nextInt(4);
				if(iCell == 0 || iCell == 2)
					Core.flip(cells[0], cells[1], 1);
				else
					Core.flip(cells[1], cells[0], 1);
				
				iCell = random.nextInt(4);
				if(iCell == 0 || iCell == 2)
					Core.flip(cells[2], cells[3], 1);
				else
					Core.flip(cells[3], cells[2], 1);
				
				iCell = random.nextInt(4);
				if(iCell == 0 || iCell == 2)
					Core.flip(cells[4], cells[5], 1);
				else
					Core.flip(cells[5], cells[4], 1);
				break;
			default:
				break;
		}
	}
	
	public void foto_result_leftup_Click(View v)
    {
    	// iSelectLucherCount is 1..10 and indexes the round just shown, or 0 when no round is
    	// shown (no picture), and then a tap has nothing to answer. arrayLucher records the picked
    	// colour and arrayLucher2 the rejected one, and later rounds read both back through
    	// negative codes.
    	if (iSelectLucherCount == 0) return;
    	arrayLucher[iSelectLucherCount - 1] = arrayColor[0];
    	arrayLucher2[iSelectLucherCount - 1] = arrayColor[1];
    	nextScreen();
    }
	
	public void foto_result_leftdn_Click(View v)
    {
    	if (iSelectLucherCount == 0) return;
    	// The bottom view was chosen, so its code arrayColor[1] is the pick and the top code is
    	// the rejected one.
    	arrayLucher[iSelectLucherCount - 1] = arrayColor[1];
    	arrayLucher2[iSelectLucherCount - 1] = arrayColor[0];
    	nextScreen();
    }
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    // initDebug loads the packaged OpenCV native library; both outcomes only log, and the
	    // activity carries on.
	    if (!OpenCVLoader.initDebug()) {
	        Log.d("FC", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
	    } else {
	        Log.d("FC", "OpenCV library found inside package. Using it!");
	    }

	    
	    // Flashes the details button each time the screen comes back to the front.
	    ShowButton2sec(findViewById(R.id.button_details));
	}
	
	public void ShowButton2sec(ImageButton myView)
	{
		// A flash still running is cancelled first, so its end cannot undo this one.
		if (myView.getTag() instanceof Animator) ((Animator) myView.getTag()).cancel();
		// cancel() runs the old listener's onAnimationEnd at once, which clears this flag, so the
		// flag has to be set after the cancel.
		buttonDetailsShowed = true;
		
		// ANIMATION
	    
	    // hide
		myView.setImageResource(R.drawable.button_details);
	    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(myView, "alpha",  1f, .0f);
	    fadeOut.setDuration(1000);
	    
	    // show
	    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(myView, "alpha",  0f, 1f);
	    fadeIn.setDuration(500);
	    
	   // rotation     
	    ObjectAnimator rotator;
	    rotator = ObjectAnimator.ofFloat(myView, "rotation", 0, 360);
	    rotator.setDuration(500);
	    
	    ObjectAnimator timer = ObjectAnimator.ofFloat(myView, "alpha",  1f, 1f);
	    timer.setDuration(3000);
	    
	    
	    
	    final AnimatorSet animSet = new AnimatorSet();
	    // Every Builder call here relates to fadeOut. timer and fadeIn start together, fadeOut
	    // begins when both end at 3000 ms, and rotator turns the button once during the first 500
	    // ms of the 1000 ms fade, so the set lasts 4000 ms.
	    animSet.play(fadeOut).after(timer).after(fadeIn).with(rotator);
	    
	    animSet.addListener(new AnimatorListenerAdapter() {
	    
	        @Override
	        public void onAnimationEnd(Animator animation) {
	        
	        	// Runs on a normal end and also on cancel, showing the hidden image and turning
	        	// off the details link.
	        	buttonDetailsShowed = false;
	        	myView.setImageResource(R.drawable.button_details_hidden);
	        }
	    });
	    // The tag holds the running set so the next call can cancel it.
	    myView.setTag(animSet);
	    animSet.start();
	}
	
	public void button_details_Click(View v)
	{
		// While the button is hidden, a tap only flashes it again instead of opening details.
		if(buttonDetailsShowed)
		{
			Intent launchIntent = new Intent().setClass(this, DetailsActivity.class);
			launchIntent.putExtra("iDetailTextID", 4);
			startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DETAILS);
		}
		else
		{
			ShowButton2sec(findViewById(R.id.button_details));		
		}
	}
	
	/**
	 * The result from the details screen is not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	
}
