/*
 * List-screen counterpart of AutoCloseActivity, built on ActionBarListActivity. It joins
 * AutoCloseManager in the same way, resets the idle timeout on each key and touch event, reports
 * onStop, and listens for screen-off while resumed. It schedules no clipboard broadcast on pause.
 * It supplies its own recents thumbnail drawn from the app icon.
 */
package com.zenrolia.secret;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenrolia.secret.data.ActionBarListActivity;

public class AutoCloseListActivity extends ActionBarListActivity
{
	private final PoweroffReceiver poweroff = new PoweroffReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AutoCloseManager.addActivity(this);
	}

	// Create a thumbnail image
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
	{
		Log.v("Secret", "onCreateThumbnail");
		// Decodes the icon on each call and stretches it to the output size. A 96x96 icon drawn
		// into a 192x120 thumbnail scales by 2.0 across and 1.25 down, so the aspect ratio is not
		// kept.
		Bitmap base = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
		Matrix matrix = new Matrix();
		matrix.postScale(outBitmap.getWidth() / (float) base.getWidth(), outBitmap.getHeight() / (float) base.getHeight());
		canvas.drawBitmap(base, matrix, new Paint());
		// Returning true reports that the thumbnail was drawn.
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v("Secret.AutoCloseListActivity", "registerReceiver");
		// The receiver is registered here on each resume and unregistered in onStop.
		registerReceiver(poweroff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.v("Secret.AutoCloseListActivity", "unregisterReceiver");
		unregisterReceiver(poweroff);
		// Lets the manager decide whether leaving this screen should close every screen.
		AutoCloseManager.activityStopped(this);
	}

	@Override
	protected void onDestroy()
	{
		AutoCloseManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Any key press counts as user activity for the idle countdown.
		AutoCloseManager.resetTimeout();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		AutoCloseManager.resetTimeout();
		return super.dispatchTouchEvent(event);
	}
}
