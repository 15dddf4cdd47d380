/*
 * Hosts the camera screen in full screen: onCreate reads the isLeft and showRect extras, which the
 * isLeft and showRect getters return, records a screen view and registers a receiver for
 * screen-off. When the screen turns off while the camera flag is set, the receiver runs the same
 * back path a user would. That path broadcasts a stop action, waits 200 ms and then closes the
 * activity, and onDestroy unregisters the receiver.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.LocaleHelper;

public class CamActivity extends FragmentActivity {

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private CamActivity.ScreenOffReceiver receiver;
	/**
	 * Checked by the screen-off receiver; onCreate sets it true, and setCamInFront lets other code
	 * turn the automatic back-out off.
	 */
	private boolean cameraInFront = false;
	private boolean left = false;
	private boolean rectEnabled = false;
	/**
	 * Holds this activity so onDestroy can pass it to ExceptionHandler.
	 */
	private Activity activity;

	public boolean isLeft() {
		return left;
	}

	@Override
	public void onBackPressed() {
		// The stop broadcast is sent before the default back handling, and a failure is only
		// printed, so the activity still closes.
		Intent stopIntent = new Intent("android.intent.action.STOP_SERVICE");
		try {
			sendBroadcast(stopIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Blocks the calling thread for 200 ms between the broadcast and closing the activity.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature request must happen before setContentView adds content, which is why
		// these window calls come before super.onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LocaleHelper.updateContext(this);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		left = intent.getBooleanExtra("isLeft", false);
		rectEnabled = intent.getBooleanExtra("showRect", false);
		activity = this;
		setContentView(R.layout.activity_cam);
		try {
			ScreenTracker trcker = new ScreenTracker();
			trcker.trackScreen("CameraPage", (Application) getApplication());
			parseTracker tracker = new parseTracker();
			tracker.trackParseScreen(CamActivity.this, "CameraPage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		receiver = new ScreenOffReceiver();
		// Only ACTION_SCREEN_OFF is in the filter, so the receiver is never called for screen-on
		// intents.
		registerReceiver(receiver,
				new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		setCamInFront(true);
		
		try {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_cam, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if the receiver is not registered, so the call is wrapped and
			// any error is reported with this activity.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler exception = new ExceptionHandler();
			ExceptionHandler.handleException(e, activity);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setCamInFront(boolean val)
	{
		this.cameraInFront = val;
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off triggers the back path only while cameraInFront is true; an exception
			// there is printed and reported against the application context.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (cameraInFront) {
					try {
						onBackPressed();
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandler exception = new ExceptionHandler();
						ExceptionHandler.handleException(e, getApplication(), false);
					}
				}

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

			}

		}
	}

	public boolean showRect() {
		return rectEnabled;
	}

}
