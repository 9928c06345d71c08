/*
 * The printer walks the view tree depth first from the window's decor view and prints each
 * TextView's class name, text and any hint. A view that is not VISIBLE stops the walk for its
 * whole subtree.
 */
package com.zenrolia.secret;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start: launches PasswordActivity under Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		PasswordActivity act = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		// Idling the main looper lets posted work, such as a first-start dialog, exist before
		// printing.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + act.getTitle());
		print(act.getWindow().getDecorView());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only a dialog that is showing is printed, read from its android.R.id.message view.
		if (dialog != null && dialog.isShowing())
			System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// The hint is appended in brackets only when one is set.
			System.out.println("[" + v.getClass().getSimpleName() + "] " + t.getText()
					+ (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
