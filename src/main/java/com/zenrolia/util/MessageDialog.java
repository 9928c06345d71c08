/*
 * Shows an alert with the given text, or with a string resource of the activity, and an OK button
 * that only dismisses it.
 */
package com.zenrolia.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message with an OK button.
 */
public class MessageDialog {

	public static void show(Activity act, int messageId) {
		show(act, act.getString(messageId));
	}

	public static void show(Activity act, String message) {
		new AlertDialog.Builder(act).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
