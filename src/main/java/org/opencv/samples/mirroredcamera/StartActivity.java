/*
 * Entry screen that opens either a details screen with text id 0 or MainActivity, and closes
 * itself when MainActivity returns, whatever its result.
 */
package org.opencv.samples.mirroredcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class StartActivity extends Activity {
	
	private static final int ACTIVITY_REQUEST_CODE_MAINACTIVITY = 101;
	private static final int ACTIVITY_REQUEST_CODE_DETAILS = 102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		boolean exit = getIntent().getBooleanExtra("Exit", false);
		
		// An intent carrying Exit=true ends this activity and then the whole process, so
		// relaunching this screen with that flag quits the app.
		if(exit)
		{
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	
	public void button_details_Click(View v)
	{
		Intent launchIntent = new Intent().setClass(this, DetailsActivity.class);
		launchIntent.putExtra("iDetailTextID", 0);
		startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_DETAILS);
	}
	
	public void button_continue_Click(View v)
	{
		Intent launchIntent = new Intent().setClass(this, MainActivity.class);
		startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_MAINACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
		    // Only the MainActivity request is handled; returning from the details screen leaves
		    // this screen open.
		    case ACTIVITY_REQUEST_CODE_MAINACTIVITY:
		        finish();
		        break;
	    }
	}
	
}
