/*
 * Runs the main camera screen: it shows an OpenCV camera preview and passes each RGBA frame
 * through unchanged. It loads the OpenCV library on every resume and only then enables the
 * preview. When the preview starts, it records the frame size, sizes the MirroredFaceProcessor
 * buffers and switches to the best camera resolution. Buttons swap cameras, toggle the flashlight
 * or a highlighted set of images, take a picture and open the details screen, while the options
 * menu offers color effects and a resolution dialog. A hint sequence is shown only on the first
 * launch, and the details button is flashed after resume, touches and hints.
 */
package org.opencv.samples.mirroredcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class MainActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2, View.OnTouchListener {
	
    private static final String  TAG = "MainActivity";
    final static int ACTIVITY_REQUEST_CODE_RESULTACTIVITY = 101;
    private final static int ACTIVITY_REQUEST_CODE_DETAILS = 102;
    /**
     * Camera frame size, written in onCameraViewStarted; being static, it holds the latest value
     * across instances.
     */
    public static int nCameraWidth,nCameraHeight;
    /**
     * Screen size in pixels, written in onCreate along with nSize.
     */
    public static int nScreenWidth,nScreenHeight;
    public static Size nSize;

    /**
     * Index passed to the camera view; swapCamera toggles it between 1 and 0, and its toast calls
     * 1 the front camera and 0 the rear one. button_settings_Click uses 0 to choose the
     * flashlight.
     */
    public int mCameraID = 1;
    /**
     * When true, highlightface shows the highlight images; swapCamera clears it before changing
     * cameras.
     */
    public boolean    mFaceHighlight=false;
    private SubMenu   mColorEffectsMenu;
    private MenuItem[] mEffectMenuItems;
    private SubMenu   mResolutionMenu;
    private MenuItem[] mResolutionMenuItems;
    private MirroredCameraView mOpenCvCameraView;
    /**
     * Filled by selectResolutionMenu so that the dialog's click index maps to the same entry that
     * was shown as its label.
     */
    private List<Camera.Size> mResolutionList;

    ProgressBar pbWait;

    /**
     * Created in onCreate; its image buffers are allocated in onCameraViewStarted, once the frame
     * size is known.
     */
    private MirroredFaceProcessor  faceProcessor;
    
    public MainActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /**
     * Picks the first supported size above 4,500,000 pixels, or else the largest one, and applies
     * it only if it differs from the current size. Example: for 640x480 (307,200), 1920x1080
     * (2,073,600) and 2592x1944 (5,038,848), the loop keeps 1920x1080 and then stops at 2592x1944;
     * with only 640x480 and 1280x720, it ends with 1280x720. Because of the break, no later size
     * is compared once one passes the threshold.
     */
    private void setBestResolution()
    {
        Camera.Size resolution = mOpenCvCameraView.getResolution();
        List<Camera.Size> resolutionList = mOpenCvCameraView.getResolutionList();
        Camera.Size destResolution = null;
        int iMaxSize=0;
        ListIterator<Camera.Size> resolutionItr = resolutionList.listIterator();
        while (resolutionItr.hasNext())
        {
      	  Camera.Size  element = resolutionItr.next();
      	  int iSize = element.width * element.height ;
      	  if( iSize > 4500000) {
      		  destResolution=element;
      		  break;
      	  }
      	  if( iSize > iMaxSize) {
      		  destResolution = element;
      		  iMaxSize=iSize;
      	  }
        }
        // Stays null only when the list is empty or every size has zero area.
        if( destResolution!= null)
        {
          if( !(resolution.width == destResolution.width && destResolution.height == resolution.height )) {
        	  mOpenCvCameraView.setResolution(destResolution);
          }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so the preview does not time out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        pbWait = findViewById(R.id.pbWait);

        // Screen size is read from the default display metrics, in pixels.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        nScreenHeight = displaymetrics.heightPixels;
        nScreenWidth = displaymetrics.widthPixels;
        nSize = new Size(nScreenWidth,nScreenHeight);

        mOpenCvCameraView = findViewById(R.id.camera_surface_view);
        mOpenCvCameraView.setVisibility(View.VISIBLE);
        // The index is set before onResume enables the view, so the first camera opened is
        // mCameraID.
        mOpenCvCameraView.setCameraIndex(mCameraID);
        mOpenCvCameraView.setCvCameraViewListener(this);

        faceProcessor = new MirroredFaceProcessor();
        faceProcessor.setupProcessor();
        ivHints = findViewById(R.id.ivHints);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the first launch with no stored value shows the hints.
        Boolean bHints = sharedPreferences.getBoolean("MainActivity_hints",true);

        if(bHints){
            // The flag is cleared at once, so the hints appear only on that first launch.
            SavePreferencesBooleanKey("MainActivity_hints", false);
            ivHints.setImageResource(R.drawable.hints_1);
        } else {
        	ivHints.setVisibility(ImageView.GONE);
        }

        pageBG= findViewById(R.id.page_background);
    }
    ImageView pageBG;
    ImageView ivHints;
    /**
     * Number of taps on the hint image so far; it selects the next step in ivHints_Click.
     */
    private int ivHintsCount=0;
    
    /**
     * Each tap advances the hints: counts 0 to 2 show hints 2 to 4, count 3 flashes the details
     * button and shows hint 12, and count 4 or more hides the image. The counter keeps growing, so
     * later taps just hide it again.
     */
    public void ivHints_Click(View v) {
    	if(ivHintsCount == 0) {
        	ivHints.setImageResource(R.drawable.hints_2);
    	} else if(ivHintsCount == 1) {
        	ivHints.setImageResource(R.drawable.hints_3);
    	} else if(ivHintsCount == 2) {
        	ivHints.setImageResource(R.drawable.hints_4);
    	} else if(ivHintsCount == 3) {
            View myView = findViewById(R.id.button_details);
            ShowButton2sec( myView );
        	ivHints.setImageResource(R.drawable.hints_12);
    	} else {
    		ivHints.setVisibility(ImageView.GONE);
    	}
    	ivHintsCount++;
    }
    
    /**
     * Stores one boolean in the default preferences; commit writes synchronously, and its result
     * is not checked.
     */
    public void SavePreferencesBooleanKey(String prefKey, boolean target) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(prefKey, target);
        editor.commit();
    }

    /**
     * Disabling the view stops the camera while the activity is not in the foreground; onResume
     * enables it again through the loader callback.
     */
    public void onPause()
    {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    /**
     * initDebug tries the library bundled in the package; if that fails, initAsync loads it
     * through OpenCV Manager and calls mLoaderCallback later. Either way, the view is enabled only
     * in the callback, after the library is loaded.
     */
    public void onResume()
    {
        super.onResume();
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        // The details button is flashed each time the activity comes to the front.
        View myView = findViewById(R.id.button_details);
        ShowButton2sec( myView );
    }

    /**
     * Shared by onResume and swapCamera as the one place that enables the camera view.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
    	@Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // The flashlight flag is reset each time the view is enabled, including after
                    // a camera swap.
                    MirroredCameraView.isFlashLightON = false;
                    mOpenCvCameraView.enableView();
                    // Touch handling is attached only after loading succeeds.
                    mOpenCvCameraView.setOnTouchListener(MainActivity.this);
                } break;
                default:
                {
                    // Any other status is left to BaseLoaderCallback's default handling.
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    /**
     * When the device reports no color effects, neither the effects submenu nor the resolution
     * item is added. Effect items go in group 1 with their list index as id; the resolution item
     * uses group 0 and id 55, the values onOptionsItemSelected checks.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	List<String> effectList = mOpenCvCameraView.getEffectList();
    	if (effectList == null) {
    		Log.e(TAG, "Color effects are not supported by device!");
    	} else {
    		mColorEffectsMenu = menu.addSubMenu("Эффекты");
    		 
    		mEffectMenuItems = new MenuItem[effectList.size()];
    		 
    		int idx = 0;
    		ListIterator<String> effectItr = effectList.listIterator();
    		while (effectItr.hasNext()) {
    			String element = effectItr.next();
    			mEffectMenuItems[idx] = mColorEffectsMenu.add(1, idx, Menu.NONE, element);
    			idx++;
    		}
    		 
    		int idxMenuID = 55;
    		menu.add(0, idxMenuID, Menu.NONE, "Разрешение");
    	}        
        return true;
    }
    
    /**
     * Lists the supported sizes as WIDTHxHEIGHT labels in the same order as mResolutionList, so
     * the clicked index picks the matching size.
     */
    public void selectResolutionMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ArrayList<String> alStrings = new ArrayList<String>();
        mResolutionList = mOpenCvCameraView.getResolutionList();

        ListIterator<Camera.Size> resolutionItr = mResolutionList.listIterator();
        while (resolutionItr.hasNext())
        {
      	  Camera.Size  element = resolutionItr.next();
    	  alStrings.add(Integer.valueOf(element.width).toString() + "x" + Integer.valueOf(element.height).toString());
        }
        CharSequence[] itemsString = alStrings.toArray(new CharSequence[alStrings.size()]);
        
        
        builder.setItems(itemsString, new DialogInterface.OnClickListener() {
     	   
            public void onClick(DialogInterface dialog, int item) {
          	  dialog.dismiss();
          	  android.hardware.Camera.Size resolution = mResolutionList.get(item);
          	  mOpenCvCameraView.setResolution(resolution);
          	  // The toast shows the size the view reports after the change, not the requested one.
          	  resolution = mOpenCvCameraView.getResolution();
          	  String caption = Integer.valueOf(resolution.width).toString() + "x" + Integer.valueOf(resolution.height).toString();
          	  Toast.makeText(MainActivity.this, caption, Toast.LENGTH_SHORT).show();        	  
            }
        });
        
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // The counter lives in this listener, so every dialog starts counting from zero.
            int nMenuKeyReleases =0;
        	
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean intercepted = false;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if( event.getAction() == KeyEvent.ACTION_UP )
                    {
                    	nMenuKeyReleases++;
                    }
                    // Both down and up events of the menu key are consumed, so they do not reach
                    // the activity while the dialog is open.
                    intercepted = true;
                    // the second menu key release closes the dialog
                    if(nMenuKeyReleases>1) {
                    	dialog.dismiss();
                    }
                }
                return intercepted;
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Effect titles are passed back to setEffect unchanged, so menu titles must match the strings
     * from getEffectList. Every item returns true, marking the selection as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i(TAG, "called onOptionsItemSelected; selected item: " + item);
        if (item.getGroupId() == 1)
        {
            mOpenCvCameraView.setEffect((String) item.getTitle());
            Toast.makeText(this, mOpenCvCameraView.getEffect(), Toast.LENGTH_SHORT).show();
        }
        else if(item.getItemId() == 55)
        {
        	selectResolutionMenu();
        }
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    /**
     * Records the frame size, allocates processor buffers of that size, and only then switches to
     * the best resolution.
     */
    public void onCameraViewStarted(int width, int height) {
        nCameraWidth = width;
        nCameraHeight = height;

        faceProcessor.setupImage(width,height);
        setBestResolution();
    }

    public void onCameraViewStopped() {
    }

    /**
     * Frames are returned unchanged, so the preview shows the camera's RGBA image.
     */
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
    	return inputFrame.rgba();
    }

    
    /**
     * Any touch on the camera view flashes the details button; returning false leaves the event
     * unconsumed.
     */
    @SuppressLint("SimpleDateFormat")
	public boolean onTouch(View v, MotionEvent event) {
        Log.i(TAG, "onTouch event");
        View myView = findViewById(R.id.button_details);
        ShowButton2sec( myView );
		return false;
    }

    /**
     * Clears the highlight first so the normal images are restored, disables the view and toggles
     * the camera index. It then runs the same loading path as onResume to enable the view on the
     * new camera.
     */
    private void swapCamera() {
    	if( mFaceHighlight) {
    		mFaceHighlight=false;
    		highlightface();
    	}

        mOpenCvCameraView.disableView();
        mCameraID = mCameraID == 1 ? 0 : 1;
        mOpenCvCameraView.setCameraIndex(mCameraID);
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        Toast.makeText(this, mCameraID == 1 ? "Front camera" : "Rear camera", Toast.LENGTH_SHORT).show();
    }

    
    /**
     * The progress bar shown here is hidden in onActivityResult. Every picture goes to the same
     * file name at the root of external storage.
     */
    private void snapShot() {
        this.pbWait.setVisibility(ProgressBar.VISIBLE);
        String fileName = Environment.getExternalStorageDirectory().getPath() + "/source_picture.jpg";
        mOpenCvCameraView.takePicture(fileName);
    }

    /**
     * Hides the progress bar for any result. For the result-activity request, any result code
     * other than 104 also finishes this activity; other requests change nothing else.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        this.pbWait.setVisibility(ProgressBar.INVISIBLE);
        switch (requestCode)
        {
        case ACTIVITY_REQUEST_CODE_RESULTACTIVITY:
            if(resultCode != 104) {
                this.finish();
            }
        break;
        default:
        }
    }

    public void button_changecamera_Click(View v) {
    	swapCamera();
    }
    
    /**
     * Sets the background and the four button images from mFaceHighlight, so callers change the
     * flag first and then call this.
     */
    public void highlightface() {
    	
    	ImageView imageView = findViewById(R.id.page_background);
    	
    	if( mFaceHighlight){
    		imageView.setImageResource(R.drawable.page_main_background_highlight);
    	    ((ImageButton)findViewById(R.id.button_changecamera)).setImageResource(R.drawable.button_changecamera_highlight);
    	    ((ImageButton)findViewById(R.id.button_settings)).setImageResource(R.drawable.button_settings_highlight);
    	    ((ImageButton)findViewById(R.id.button_makefoto)).setImageResource(R.drawable.button_makefoto_highlight);
    	    ((ImageButton)findViewById(R.id.button_details)).setImageResource(R.drawable.button_details_highlight);
    	} else {
    		imageView.setImageResource(R.drawable.page_main_background);
    	    ((ImageButton)findViewById(R.id.button_changecamera)).setImageResource(R.drawable.button_changecamera);
    	    ((ImageButton)findViewById(R.id.button_settings)).setImageResource(R.drawable.button_settings);
    	    ((ImageButton)findViewById(R.id.button_makefoto)).setImageResource(R.drawable.button_makefoto);
    	    ((ImageButton)findViewById(R.id.button_details)).setImageResource(R.drawable.button_details);
    	}
    }
    
    /**
     * Opens DetailsActivity with detail text id 1; its result only hides the progress bar in
     * onActivityResult.
     */
    public void button_details_Click(View v) {
  	    Intent launchIntent = new Intent().setClass(this, DetailsActivity.class);
  	    launchIntent.putExtra("iDetailTextID",1);
  	    startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DETAILS);
    }
    
    /**
     * AnimatorSet.Builder ties each call to the animator given to play. So fadeShow and fadeIn
     * both start at once, and fadeOut starts when both end at 3000 ms, with rotator turning the
     * view during the first 500 ms of fadeOut. The set ends at 4000 ms, and its listener then
     * hides the view.
     */
    public void ShowButton2sec( View myView ) {
        // A flash still running is cancelled first, so its end cannot undo this one.
        if (myView.getTag() instanceof Animator) ((Animator) myView.getTag()).cancel();
        // Visibility is set after the cancel because cancelling runs the old set's end listener,
        // which hides the view.
        myView.setVisibility(View.VISIBLE);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(myView, "alpha",  1f, 0f);
        fadeOut.setDuration(1000);
        
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(myView, "alpha", 0f, 1f);
        fadeIn.setDuration(500);
        
        ObjectAnimator rotator = ObjectAnimator.ofFloat(myView, "rotation", 0f , 360f);
        rotator.setDuration(500);
                
        ObjectAnimator fadeShow = ObjectAnimator.ofFloat(myView, "alpha", 1f, 1f);
        fadeShow.setDuration(3000);
        
        final AnimatorSet animSet = new AnimatorSet();
        animSet.play( fadeOut ).after(fadeShow).after(fadeIn).with(rotator);
        animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				myView.setVisibility(View.INVISIBLE);
			}
		});
		// The running set is kept in the view's tag so the next call can find and cancel it.
		myView.setTag(animSet);
		animSet.start();
    }

    /**
     * With camera 0 the button toggles the flashlight; with any other camera it toggles the
     * highlight images.
     */
    public void button_settings_Click(View v) {
    	if(mCameraID == 0) {
    		Toast.makeText(this, "FlashLight", Toast.LENGTH_SHORT).show();
        	mOpenCvCameraView.setupCameraFlashLight();
    	} else {
	        mFaceHighlight=!mFaceHighlight;
	        highlightface();
    	}
    }

	public void button_makefoto_Click(View v) {
        snapShot();
    }

}
