/*
 * Base activity that ties each screen into the shared auto-close mechanism. It joins
 * AutoCloseManager on create and leaves on destroy, and it reports every key and touch event as
 * user activity to reset the idle timeout. It also reports onStop so the manager can close all
 * screens when the app goes to the background. While resumed it listens for the screen turning off
 * through PoweroffReceiver. On pause it schedules a delayed broadcast to that receiver carrying
 * the current clipboard text.
 */
package com.zenrolia.secret;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Calendar;

public class AutoCloseActivity extends AppCompatActivity
{
	/**
	 * Each activity has one receiver instance, registered in onResume and unregistered in onStop.
	 */
	private PoweroffReceiver poweroff = new PoweroffReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AutoCloseManager.addActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerReceiver(poweroff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		scheduleClearClipboard();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(poweroff);
		AutoCloseManager.activityStopped(this);
	}

	private void scheduleClearClipboard()
	{
		// A clipboard timeout of 0 schedules nothing.
		if(Prefs.getClearClipboardTimeout(this) != 0)
		{
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clipboardManager.getText();
			// Null or empty clipboard text schedules nothing.
			if(text != null && text.length() != 0)
			{
				Intent intent = new Intent(this, PoweroffReceiver.class);
				intent.putExtra("clipboard", text);
				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
				// call, with its extra replaced by the latest text. The cancel below therefore
				// drops any pending alarm before the new one is set.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

				alarmManager.cancel(pendingIntent);
				// The timeout is in seconds. A setting of 30 fires 30000 ms from now, and
				// RTC_WAKEUP wakes the device if it is asleep.
				alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + Prefs.getClearClipboardTimeout(this) * 1000, pendingIntent);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Leaves the manager before teardown, so the stack holds no destroyed activity.
		AutoCloseManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Any key press counts as user activity and restarts the idle countdown.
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
