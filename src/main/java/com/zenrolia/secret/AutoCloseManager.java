/*
 * Tracks the app's open screens in a static stack shared by every activity in the process. It
 * closes them all after a period without input, or when the top screen is stopped without
 * finishing. The first addActivity starts a one-second polling Timer, and resetTimeout stamps
 * lasteventms on each input event. The timer thread compares the elapsed time with the Prefs
 * timeout and posts closeAllActivities to the main thread once the timeout is reached.
 * closeAllActivities saves the open record's id, scroll position and selection for a
 * DetailActivity before finishing each screen, and then stops the timer.
 */
package com.zenrolia.secret;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class AutoCloseManager
{
	private static final String TAG = "Secret.AutoClose";
	/**
	 * The top of the stack is the most recently created screen.
	 */
	private static final Stack<Activity> activities = new Stack<>();
	private static Timer timer = null;
	private static long lasteventms = 0;

	public static void startTimer(final Context ctx)
	{
		if(timer != null)
			stopTimer();

		resetTimeout();
		timer = new Timer(ctx.getString(R.string.app_name));
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				int timeout = Prefs.getTimeout(ctx);
				long diff = System.currentTimeMillis() - lasteventms;
				// A timeout of 0 disables the check. With a 60 s timeout, the first tick at least
				// 60000 ms after the last input triggers the close.
				if(timeout != 0 && diff >= timeout * 1000L)
				{
					Log.v(TAG, "Timeout");
					// This runs on the timer's thread; the activities are closed on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							closeAllActivities();
						}
					});
				}
			}
		}, 1000L, 1000L);
	}

	public static void stopTimer()
	{
		if(timer != null)
			timer.cancel();
		timer = null;
	}

	public static void resetTimeout()
	{
		lasteventms = System.currentTimeMillis();
	}

	public static void addActivity(Activity activity)
	{
		// Only an empty stack starts the timer, so the first screen created begins the countdown.
		if(activities.isEmpty())
			startTimer(activity);

		activities.push(activity);
	}

	public static void removeActivity(Activity activity)
	{
		if(activities.isEmpty())
		{
			stopTimer();
			return;
		}
		// Removed wherever it is: an activity that finishes after starting another is not on top.
		activities.remove(activity);
	}

	public static void activityStopped(Activity activity)
	{
		// A finishing activity is already leaving through onDestroy, so only a screen sent to the
		// background counts.
		if(activity.isFinishing())
			return;

		if(activities.isEmpty())
		{
			stopTimer();
			return;
		}
		// When one app screen opens another, the older one stops but is no longer on top, so only
		// leaving the app from the top screen triggers auto-close.
		if(activities.peek().equals(activity))
		{
			if(Prefs.getAutoClose(activity))
				closeAllActivities();
		}
	}

	public static void closeAllActivities()
	{
		Log.v(TAG, "closeAllActivities");
		while(!activities.isEmpty())
		{
			Activity activity = activities.pop();
			if(activity instanceof DetailActivity)
			{
				DetailActivity detailActivity = (DetailActivity) activity;
				// Saves where the user was in the open record so the next session can restore it.
				Prefs.setLastRecordID(detailActivity, detailActivity.id);
				Prefs.setLastRecordPosition(detailActivity, detailActivity.getScrollPosition());
				Prefs.setLastRecordSel(detailActivity, detailActivity.getSelStart(), detailActivity.getSelEnd());
			}
			activity.finish();
		}
		stopTimer();
	}
}
