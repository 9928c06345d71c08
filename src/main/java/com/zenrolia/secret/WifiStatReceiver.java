/*
 * Starts PasswordActivity in a new task each time a broadcast reaches this receiver.
 */
package com.zenrolia.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WifiStatReceiver extends BroadcastReceiver {
	private static final String TAG = "Secret.WifiStatReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "WifiStat changed");
		Intent pwintent = new Intent(context, PasswordActivity.class);
		// A receiver's context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		pwintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restart PasswordActivity if needed
        context.startActivity(pwintent);

	}

}
