/*
 * Shows a picture loaded from external storage so the user can move, zoom and rotate it with one-
 * and two-finger gestures, then saves it as two PNG files and walks through a chain of child
 * activities. Touch handling edits the shared `matrix`, rebuilding it from `savedMatrix` on each
 * move, and applies it to the picture view. The next button runs SaveBitmapTask, which writes the
 * full view and halves the picture, then SaveBitmapTask2, which writes the middle strip and calls
 * nextActivityLaunch. Each child that returns result 111 has its data stored, and
 * nextActivityLaunch is called again; any other result finishes this activity. It also flashes a
 * details button, shows hint images on first run, and offers to collect logs after a recorded
 * force close.
 */
package org.opencv.samples.mirroredcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.opencv.android.OpenCVLoader;

public class FotoResultActivity extends Activity implements View.OnTouchListener
{
	/**
	 * Each flag lets nextActivityLaunch start its child once, and they are cleared in order, so
	 * the children run as SelectFotoActivity, SelectIdealActivity, SelectLusherActivity, then
	 * DoneActivity.
	 */
	boolean bSelectFotoLaunch = true;
	boolean bSelectIdealLaunch = true;
	boolean bSelectLucherLaunch = true;
    
    /**
     * When false, onTouch returns at once without touching the matrix; button_align_Click flips
     * it.
     */
    boolean bRotateMoveFotoMode = true;
    
    /**
     * Filled from child results in onActivityResult and null until the matching step returns 111.
     * arrayFace is forwarded to SelectIdealActivity, and the other three feed the extras sent to
     * DoneActivity.
     */
    int[] arrayFace;
    int[] arraySelectFotoResult;
    int[] arrayLucher;
    boolean[] arrayIdealFace;
	
    ProgressBar pbWait;
    
    /**
     * Pixel sizes set in onCreate only when the source file exists; screenWidth and screenHeight
     * later give the pivot for the half-size rescale.
     */
    int bitmapWidth;
    int bitmapHeight;
    int screenWidth;
    int screenHeight;
    
    /**
     * Hint overlay whose image ivHints_Click steps through.
     */
    ImageView ivHints;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto_result);
        
        pbWait = findViewById(R.id.pbWait);
        
        ImageView imageView = findViewById(R.id.foto_result);
        imageView.setOnTouchListener(this);
        
        // If this file is missing, the matrix is left as created and the four size fields stay 0.
        String root =  Environment.getExternalStorageDirectory().getPath() + "/source_picture.jpg";
        //Load image from sdcard
        File imgFile = new File(root);
        //If file exist
        if(imgFile.exists())
        {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            //Put the image to ImageView
            imageView.setImageBitmap(myBitmap);

            // Starting from identity makes the scale and translation below the matrix's only
            // transforms.
            matrix.reset();
            
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            bitmapWidth = myBitmap.getWidth();
            bitmapHeight = myBitmap.getHeight();
            
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
            
            if(screenWidth > screenHeight)
            {
            }

            // Cross-multiplying compares bitmapWidth/bitmapHeight with screenWidth/screenHeight in
            // integers; the first value is larger when the picture is relatively wider than the
            // screen.
            int coef_picture_aspect_ratio = bitmapWidth*screenHeight;
            int coef_screen_aspect_ratio = screenWidth*bitmapHeight;
            
            // Fit the picture into the screen and center it along the remaining axis
            float scale, dx=0, dy=0;
            // In both branches the scaled picture covers the whole screen and the overflow is
            // split evenly. For example, a 2000x1000 bitmap on 1080x1920 gives 3,840,000 >
            // 1,080,000, so scale 1.92, scaled width 3840 and dx (1080-3840)/2 = -1380. A
            // 1000x2000 bitmap gives 1,920,000 < 2,160,000, so scale 1.08 and dy -120.
            if(coef_picture_aspect_ratio > coef_screen_aspect_ratio)
            {
                scale = (float)screenHeight/(float)bitmapHeight;
                dx = (screenWidth-(float)bitmapWidth*scale)*0.5f;
            }
            else
            {
                scale = (float)screenWidth/(float)bitmapWidth;
                dy = (screenHeight-(float)bitmapHeight*scale)*0.5f;
            }
            
            matrix.setScale(scale,scale);
            // The offsets are applied after the scale, so they are in screen pixels.
            matrix.postTranslate((int)(dx+0.5f), (int)(dy+0.5f));
            // savedMatrix starts equal to the fitted matrix, the base for the first gesture.
            savedMatrix.set(matrix);
            
            imageView.setImageMatrix(matrix);
        }
        
        // The grid overlay gets the same listener, so gestures on it still transform the picture
        // view, not the grid.
        imageView = findViewById(R.id.foto_setka);
        imageView.setOnTouchListener(this);
        
        ivHints = findViewById(R.id.ivHints);
        
        // Hints appear only on the first run: the flag defaults to true, is written false at once,
        // and later launches hide the overlay.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bHints = preferences.getBoolean("FotoResultActivity_hints", true);
		if(bHints)
		{
			SavePreferencesBooleanKey("FotoResultActivity_hints", false);
			ivHints.setImageResource(R.drawable.hints_5);
		}
		else
		{
			ivHints.setVisibility(View.GONE);
		}
        
        // mLogCollector must exist before CheckForceCloseTask starts, because its background step
        // calls it.
        mLogCollector = new LogCollector(this);
        new CheckForceCloseTask().execute();
    }
    
    /**
     * Counts taps on the hint overlay: 0 to 3 choose the next image, and 4 or more hide it.
     */
    private int ivHintsCount = 0;
    
    /**
     * The first three taps show hints_6, hints_7 and hints_8, the fourth flashes the details
     * button and shows hints_12, and any later tap hides the overlay while the count keeps rising.
     */
    public void ivHints_Click(View view)
    {
    	if(ivHintsCount == 0)
    	{
    		ivHints.setImageResource(R.drawable.hints_6);
    	}
    	else if(ivHintsCount == 1)
    	{
    		ivHints.setImageResource(R.drawable.hints_7);
    	}
    	else if(ivHintsCount == 2)
    	{
    		ivHints.setImageResource(R.drawable.hints_8);
    	}
    	else if(ivHintsCount == 3)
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
    
    /**
     * Writes one boolean to the default shared preferences; commit writes synchronously on the
     * calling thread and its success value is ignored.
     */
    public void SavePreferencesBooleanKey(String key,boolean value)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

    /**
     * Hands result code 104 to the activity that started this one and closes this screen.
     */
    public void button_updatefoto_Click(View view)
    {
        setResult(104);
        finish();
    }
    
    /**
     * Ids for the showDialog/onCreateDialog mechanism; they only need to differ from each other.
     */
    protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
    protected static final int DIALOG_FAILED_TO_COLLECT_LOGS  = 3535122;
    private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;
    public static final int DIALOG_SEND_LOG = 345350;
    private LogCollector mLogCollector;
    
    /**
     * Captures what the picture view currently draws, with the user's matrix applied, and writes
     * it as a PNG in the external storage root; SaveBitmapTask calls it off the UI thread.
     */
    private void saveImageViewBitmap( String filename )
    {
        ImageView imageView = FotoResultActivity.this.findViewById(R.id.foto_result);
        imageView.buildDrawingCache();
        Bitmap bm = imageView.getDrawingCache();
        OutputStream fOut = null;
        
        try {
            File root = new File(Environment.getExternalStorageDirectory().getPath());
            File sdImageFile = new File(root, filename);
            Uri.fromFile(sdImageFile);
            fOut = new FileOutputStream(sdImageFile);
            
        } catch (Exception e) {
            // This runs on a save task's background thread, where no toast can be made.
            runOnUiThread(() -> Toast.makeText(this, "Error occured. Please try again later.",Toast.LENGTH_SHORT).show());
        }
        try {
            // The quality value does not matter for PNG, which is lossless. Exceptions here are
            // caught and dropped, so the task still reaches onPostExecute and the chain goes on.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {}
    }
    

    /**
     * Returns a full-width strip from the vertical middle of src whose height is scale times the
     * source height. For example, h=1920 with scale 0.5 gives dstHeight 960 and yOffs 480, which
     * is rows 480 to 1439. scale must be in (0,1], or yOffs turns negative and createBitmap
     * throws.
     */
    private Bitmap copySubBitmap(Bitmap src, float scale)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        int dstHeight = (int)(h*scale);
        int yOffs = (h-dstHeight)/2;
        return Bitmap.createBitmap(src, 0, yOffs, w, dstHeight);
    }
    
    /**
     * Same as saveImageViewBitmap but keeps only the middle half of the view's height, captured
     * after SaveBitmapTask has halved the picture.
     */
    private void saveImageViewBitmap2( String filename )
    {
        ImageView imageView = FotoResultActivity.this.findViewById(R.id.foto_result);
        imageView.buildDrawingCache();
        Bitmap bmSrc = imageView.getDrawingCache();
        Bitmap bm2 = copySubBitmap(bmSrc, 0.5f);
        
        
        
        OutputStream fOut = null;
        
        try {
            File root = new File(Environment.getExternalStorageDirectory().getPath());
            File sdImageFile = new File(root, filename);
            Uri.fromFile(sdImageFile);
            fOut = new FileOutputStream(sdImageFile);
            
        } catch (Exception e) {
            // This runs on a save task's background thread, where no toast can be made.
            runOnUiThread(() -> Toast.makeText(this, "Error occured. Please try again later.",Toast.LENGTH_SHORT).show());
        }
        try {
            bm2.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {}
    }

    /**
     * Second save step: writes the strip, then on the UI thread hides the progress bar and
     * advances to the next child activity.
     */
    class SaveBitmapTask2 extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... params) 
        {
        	saveImageViewBitmap2("fc_select_picture.png");
            return null;
        }
        
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            
            pbWait.setVisibility(View.INVISIBLE);
            nextActivityLaunch();
        }
    }
    
    /**
     * First save step: shows the progress bar, saves the full view off the UI thread, then halves
     * the picture and chains SaveBitmapTask2.
     */
    class SaveBitmapTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pbWait.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Void doInBackground(Void... params) 
        {
        	saveImageViewBitmap("fc_lucher_picture.png");
            return null;
        }
        
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            
            // Halves the picture about the screen centre; a 1080x1920 screen gives pivot (540,
            // 960). The matrix keeps this change after the saves.
            matrix.postScale(0.5f, 0.5f, screenWidth/2, screenHeight/2);
            ((ImageView)findViewById(R.id.foto_result)).setImageMatrix(matrix);
            
            // Starting the second task only here orders the two writes and makes sure the second
            // one captures the rescaled picture.
            SaveBitmapTask2 saveBitmapTask2 = new SaveBitmapTask2();
            saveBitmapTask2.execute();
        }
    }
    
    /**
     * Starts the save-and-continue chain.
     */
    public void button_fotonext_Click(View view)
    {
        SaveBitmapTask saveBitmapTask = new SaveBitmapTask();
        saveBitmapTask.execute();
    }
    
    /**
     * Launches the first child whose flag is still set, clearing the flag first, so each child
     * runs at most once; once all three are cleared it opens DoneActivity. SaveBitmapTask2 calls
     * it, and so does each successful child result.
     */
    private void nextActivityLaunch()
    {
        if(bSelectFotoLaunch)
        {
            bSelectFotoLaunch = false;
            Intent launchIntent = new Intent().setClass(this, SelectFotoActivity.class);
            startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_SELECTFOTO);
        }
        else
        {
            if(bSelectIdealLaunch)
            {
                bSelectIdealLaunch = false;
                Intent launchIntent = new Intent().setClass(this, SelectIdealActivity.class);
                launchIntent.putExtra("IdealFace", arrayFace);
                startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_SELECTIDEAL);
            }
            else
            {
                if(bSelectLucherLaunch)
                {
                    bSelectLucherLaunch = false;
                    Intent launchIntent = new Intent().setClass(this, SelectLusherActivity.class);
                    startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_SELECTLUCHER);
                }
                else
                {
                    Intent launchIntent = new Intent().setClass(this, DoneActivity.class);
                    
                    // OriginalMirrored is 1 when entries 0 and 8 are both 0, 2 when both are 3,
                    // and 3 otherwise, so 0 and 3 gives 3. This branch runs only after
                    // SelectFotoActivity has returned 111, so arraySelectFotoResult is set by
                    // then.
                    launchIntent.putExtra("OriginalMirrored", (arraySelectFotoResult[0] == 0 && arraySelectFotoResult[8] == 0)?1:((arraySelectFotoResult[0] == 3 && arraySelectFotoResult[8] == 3)?2:3));
                    // LeftRight is 1 when entries 2 and 9 are both 1, 2 when both are 2, and 3 for
                    // any other pair, so 1 and 2 gives 3.
                    launchIntent.putExtra("LeftRight", (arraySelectFotoResult[2] == 1 && arraySelectFotoResult[9] == 1)?1:((arraySelectFotoResult[2] == 2 && arraySelectFotoResult[9] == 2)?2:3));
                    launchIntent.putExtra("IdealFaceArray", arrayIdealFace);
                    launchIntent.putExtra("LucherArray", arrayLucher);
                    
                    startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DONE);
                }
            }
        }
    }
    
    /**
     * These codes tell the children apart in onActivityResult; DETAILS has no case there, so its
     * result is ignored.
     */
    private static final int ACTIVITY_REQUEST_CODE_DETAILS = 101;
    private static final int ACTIVITY_REQUEST_CODE_DONE = 102;
    private static final int ACTIVITY_REQUEST_CODE_SELECTFOTO = 103;
    private static final int ACTIVITY_REQUEST_CODE_SELECTLUCHER = 104;
    private static final int ACTIVITY_REQUEST_CODE_SELECTIDEAL = 105;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // For each step, result 111 means the child returned data, which is stored before the
        // chain advances; any other code, such as RESULT_CANCELED from back, finishes this
        // activity.
        switch(requestCode)
        {
            case ACTIVITY_REQUEST_CODE_SELECTIDEAL:
                switch (resultCode) 
                {
                    case 111:
                        arrayIdealFace = data.getBooleanArrayExtra("IdealFaceArray");
                        nextActivityLaunch();
                        
                        break;
                    default:
                        finish();
                }
                
                break;
            // Whatever the final screen returns, this activity closes as well.
            case ACTIVITY_REQUEST_CODE_DONE:
                finish();
                break;
            case ACTIVITY_REQUEST_CODE_SELECTFOTO:
                switch (resultCode) 
                {
                    case 111:
                        arrayFace = data.getIntArrayExtra("FaceArray");
                        arraySelectFotoResult = data.getIntArrayExtra("SelectFotoResultArray");
                        nextActivityLaunch();
                        break;
                    default:
                        finish();
                }
                
                break;
            case ACTIVITY_REQUEST_CODE_SELECTLUCHER:
                switch (resultCode) 
                {
                    case 111:
                        arrayLucher = data.getIntArrayExtra("LucherColorsArray");
                        nextActivityLaunch();
                        break;
                    default:
                        finish();
                }
                
                break;
            default:
                break;
        }
        
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        
        // Every return to this screen flashes the details button.
        ShowButton2sec(findViewById(R.id.button_details));
        
        // initDebug tries to load the OpenCV native libraries packaged with the app; its outcome
        // is only logged.
        if(!OpenCVLoader.initDebug())
        {
            Log.d("FC", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
        }
        else
        {
            Log.d("FC", "OpenCV library found inside package. Using it!");
        }
    }
    
    /**
     * The framework calls this the first time showDialog gets an id and reuses the returned dialog
     * for later calls with that id; an unknown id yields null.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        { 
            case DIALOG_PROGRESS_COLLECTING_LOG:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setTitle(R.string.logcollector_progress);
                pd.setMessage(getResources().getString(R.string.logcollector_collecting));
                pd.setIndeterminate(true);
                dialog = pd;
                break;
            // Send-log and force-close share one prompt, and force close only adds the crash
            // message in front.
            case DIALOG_SEND_LOG:
            case DIALOG_REPORT_FORCE_CLOSE:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = "";
                if(DIALOG_REPORT_FORCE_CLOSE == id) message = getResources().getString(R.string.logcollector_crashed);
                message += getResources().getString(R.string.logcollector_store_or_send);
                builder.setTitle(R.string.logcollector_warning)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Log collection runs off the UI thread, with the progress dialog
                                // shown before it starts and dismissed after it ends.
                                new AsyncTask<Void, Void, Boolean>()
                                {
                                    @Override
                                    protected Boolean doInBackground(Void... arg0)
                                    {
                                        return mLogCollector.collect();
                                    }
                                    
                                    @Override
                                    protected void onPreExecute()
                                    {
                                        showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
                                    }
                                    
                                    @Override
                                    protected void onPostExecute(Boolean success)
                                    {
                                        dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
                                        // On success a three-item list offers send, save and
                                        // cancel; picking cancel only closes the list.
                                        if (success)
                                        {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(FotoResultActivity.this);

                                            String[] items = { getResources().getString(R.string.logcollector_sendlog), getResources().getString(R.string.logcollector_save), getResources().getString(R.string.logcollector_cancel) };
                                            builder.setItems(items, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int item)
                                                {
                                                    if (item == 0)
                                                    {
                                                    	// Item 0 passes the collected log to sendLog with a
                                                    	// fixed recipient, subject and header text.
                                                    	mLogCollector.sendLog("support@mail.example", "Face Control Error Log", "com.mosaic.facecorrectordonateedition\nLog");
                                                    }
                                                    else if (item == 1)
                                                    {
                                                        mLogCollector.saveLog("com.mosaic.facecorrectordonateedition\nLog");
                                                        // The stored-file string holds a ${applicationId}
                                                        // placeholder, which is replaced with the running
                                                        // package name.
                                                        Toast.makeText(getApplicationContext(),getString(R.string.logcollector_file_stored).replace("${applicationId}", getPackageName()), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                        else
                                        {
                                            showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
                                        }
                                    }
                                }.execute();

                                // Closes the prompt straight away, while the task started above
                                // keeps running and shows its own dialogs.
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_FAILED_TO_COLLECT_LOGS:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.logcollector_error).setMessage(getResources().getString(R.string.logcollector_failed)).setNegativeButton(android.R.string.ok, null);
                dialog = builder2.create();
                break;
        }
        return dialog;
    }
    
    /**
     * Started once from onCreate: asks LogCollector off the UI thread whether a force close was
     * recorded and, if so, shows the report prompt.
     */
    class CheckForceCloseTask extends AsyncTask<Void, Void, Boolean> 
    {
        @Override
        protected Boolean doInBackground(Void... arg0) 
        {
            return mLogCollector.hasForceCloseHappened();
        }
        
        @Override
        protected void onPostExecute(Boolean forceCloseHappened) 
        {
            if (forceCloseHappened) 
            {
                showDialog(DIALOG_REPORT_FORCE_CLOSE);
            }
        }
    }
    
    /**
     * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0. Pointer 0 at
     * (200,100) and pointer 1 at (100,100) give 0, and moving pointer 0 to (100,200) gives 90. The
     * event needs at least two pointers.
     */
    private float rotation(MotionEvent event) 
    {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = (Math.atan2(delta_y, delta_x));
        return (float)Math.toDegrees(radians);
    }

    /**
     * Distance between the first two pointers; (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) 
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into the caller's point object.
     */
    private void midPoint(PointF point, MotionEvent event) 
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
    private static final float    MAX_ZOOM = 5.f;
    private static final float    MIN_ZOOM = 0.15f;
    /**
     * NONE between gestures, DRAG with one finger, ZOOM once a second finger lands more than 10 px
     * away.
     */
    static final int              NONE = 0;
    static final int              DRAG = 1;
    static final int              ZOOM = 2;
    /**
     * Set when a second finger lands and cleared when any finger lifts; ACTION_MOVE adds rotation
     * only while it is non-null.
     */
    float[] lastEvent = null;
    /**
     * d is the two-finger angle at ACTION_POINTER_DOWN, and each move rotates by the change from
     * it.
     */
    float d = 0f;
    float newRot = 0f;
    /**
     * matrix is what the picture view shows, and savedMatrix is its value at the start of the
     * current gesture. Each move rebuilds matrix from savedMatrix so that changes do not pile up.
     */
    Matrix savedMatrix = new Matrix();
    Matrix matrix = new Matrix();
    /**
     * start is the first finger's position at ACTION_DOWN; mid and oldDist are the pivot and
     * finger spacing recorded at ACTION_POINTER_DOWN.
     */
    PointF start = new PointF();
    int mode = NONE;
	PointF mid = new PointF();
	float oldDist = 1f;
    
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        // Any touch, even with gestures off, flashes the details button again.
        ShowButton2sec(findViewById(R.id.button_details));
        
        // Returning false leaves the event unconsumed.
        if(bRotateMoveFotoMode == false)
            return false;
        
        ImageView view = findViewById(R.id.foto_result);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
            case MotionEvent.ACTION_DOWN:   // first finger down only
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                break;
            // Lifting either finger ends the whole gesture, so the remaining finger does nothing
            // until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_UP:
                
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Fingers 10 px apart or closer stay in DRAG, so oldDist used as a divisor is
                // always over 10; the rotation state below is recorded either way.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                d = rotation(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // The offset is the total since the finger went down, applied to the saved
                    // matrix; down at (100,100) and now at (130,80) moves the picture by (30,-20).
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    // Moves with three or more pointers leave the matrix unchanged.
                    if (event.getPointerCount() == 2) {
                        
                        float newDist = spacing(event);
                        
                        matrix.set(savedMatrix);
                        if (newDist > 10f) {
                            // oldDist 200 and newDist 300 give a scale of 1.5 about the midpoint
                            // taken when the second finger landed.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                        if (lastEvent != null) {
                            newRot = rotation(event);
                            float r = newRot - d;
                            // Rotation pivots on the view's centre, not on the finger midpoint;
                            // integer division turns a 1081-px width into 540.
                            matrix.postRotate(r, view.getMeasuredWidth() / 2,
                                    view.getMeasuredHeight() / 2);
                        }
                    }
                }
                break;
        }

        
        // The matrix is applied on every event, including downs and ups that leave it unchanged.
        view.setImageMatrix(matrix);
        
        return true;
    }

    
    /**
     * VISIBLE or GONE becomes INVISIBLE, and INVISIBLE becomes VISIBLE.
     */
    public void button_setka_Click(View view)
    {
        if(findViewById(R.id.foto_setka).getVisibility() == View.INVISIBLE)
        {
            findViewById(R.id.foto_setka).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.foto_setka).setVisibility(View.INVISIBLE);
        }
        

    }
    
    /**
     * Turns gesture editing on or off and reports the new state in a toast.
     */
    public void button_align_Click(View view)
    {
        bRotateMoveFotoMode = !bRotateMoveFotoMode;
        
        Toast.makeText(this, "Rotate/Move " + (bRotateMoveFotoMode ? "Enabled" : "Disabled"), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Opens DetailsActivity with text id 2; its result is not handled.
     */
    public void button_details_Click(View view)
    {
        Intent launchIntent = new Intent().setClass(this, DetailsActivity.class);
        launchIntent.putExtra("iDetailTextID", 2);
        startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DETAILS);
    }


	/**
	 * Makes the view visible, runs one animation set and hides the view again when the set ends.
	 */
	public void ShowButton2sec(final View myView)
	{

	    // A flash still running is cancelled first, so its end cannot undo this one.
	    if (myView.getTag() instanceof Animator) ((Animator) myView.getTag()).cancel();
	    // Set after the cancel, so an end callback fired by the cancelled set cannot leave the
	    // view hidden.
	    myView.setVisibility(View.VISIBLE);
	    
	    ObjectAnimator anim1 = ObjectAnimator.ofFloat(myView, "alpha", 1.0f, 0.0f);
	    anim1.setDuration(1000);

	    ObjectAnimator anim2 = ObjectAnimator.ofFloat(myView, "alpha", 0f, 1f);
	    anim2.setDuration(500);
	    
	    ObjectAnimator anim3 = ObjectAnimator.ofFloat(myView, "rotation", 0f, 360f);
	    anim3.setDuration(500);
	    
	    ObjectAnimator anim4 = ObjectAnimator.ofFloat(myView, "alpha", 1f, 1f);
	    anim4.setDuration(3000);
	    
	    AnimatorSet animSet = new AnimatorSet();
	    // anim2 (fade-in, 500 ms) and anim4 (alpha held at 1, 3000 ms) start together. When both
	    // end at 3000 ms, anim1 fades out over 1000 ms while anim3 spins the view once over 500
	    // ms, so the set ends at 4000 ms.
	    animSet.play(anim1).after(anim4).after(anim2).with(anim3);

	    animSet.addListener ( new AnimatorListenerAdapter()
	    {
	    	@Override
	    	public void onAnimationEnd(Animator animation)
	    	{
    	    	myView.setVisibility(View.INVISIBLE);
	    	}
	    });
	    
	    // Storing the set in the view's tag lets the next call find and cancel it.
	    myView.setTag(animSet);
	    animSet.start();

	}


}
