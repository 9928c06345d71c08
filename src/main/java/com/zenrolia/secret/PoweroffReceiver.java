/*
 * Reacts to a broadcast by calling AutoCloseManager.closeAllActivities. Then, only if the
 * clear-clipboard timeout setting is nonzero and the intent carries a "clipboard" extra, it
 * compares that extra with the clipboard text.
 */
package com.zenrolia.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.util.Log;

public class PoweroffReceiver extends BroadcastReceiver {
	// closes all activities and clears the clipboard if it still holds the copied text
	@Override
	public void onReceive(Context context, Intent intent) {

		AutoCloseManager.closeAllActivities();

		if (Prefs.getClearClipboardTimeout(context) != 0 && intent.getCharSequenceExtra("clipboard") != null) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Anything copied since is left in place, because only an exact match is replaced with
			// an empty string.
			if (intent.getCharSequenceExtra("clipboard").equals(clipboard.getText())) {
				Log.v("Secret", "Clipboard cleared after timeout");
				clipboard.setText("");
			}
		}
	}
}
