package com.zenrolia.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.secret.data.ActionBarListActivity;
import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helper: drives the app as a user would, from PasswordActivity on. */
class App {
	static final String PASSWORD = "master1";

	/** Starts PasswordActivity, enters the password (twice on first start), presses OK. */
	static PasswordActivity enter(String password) {
		PasswordActivity pw = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		idle();
		((EditText) pw.findViewById(R.id.passwordField)).setText(password);
		((EditText) pw.findViewById(R.id.confirmField)).setText(password);
		pw.findViewById(R.id.okButton).performClick();
		idle();
		return pw;
	}

	/** Unlocks (creating the data on first start) and opens the record list. */
	static RecordListActivity unlock(String password) {
		return next(enter(password), RecordListActivity.class);
	}

	static RecordListActivity unlock() {
		return unlock(PASSWORD);
	}

	/** Taps the row with the given text in a list screen and opens the screen it starts. */
	static <T extends Activity> ActivityController<T> tap(ActionBarListActivity list, String row, Class<T> cls) {
		ListView lv = list.getListView();
		int pos = rows(lv).indexOf(row);
		assertTrue(row + " not in " + rows(lv), pos >= 0);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		idle();
		return start(list, cls);
	}

	/** Starts the activity that {@code from} started last, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return start(from, cls).get();
	}

	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	/** Hands the result of {@code child} back to {@code parent}, as the system does. */
	static void result(Activity parent, Activity child) {
		Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Stores a record under PASSWORD before unlocking; flags: T (TAN), P (paragraphs), R (read-only). */
	static void add(String title, String cat, String text, String flags) {
		SecretDB db = new SecretDB(RuntimeEnvironment.getApplication()).open();
		SecretRecord r = new SecretRecord(title, cat);
		r.setText(text, PASSWORD);
		r.setTAN(flags.contains("T"));
		r.setPara(flags.contains("P"));
		r.setReadonly(flags.contains("R"));
		db.addRecord(r);
		db.close();
	}

	/** Fills in the latest ChangePasswordDialog and presses OK. */
	static void newPassword(String password, String confirm) {
		((TextView) dialog().findViewById(R.id.passwordField)).setText(password);
		((TextView) dialog().findViewById(R.id.confirmField)).setText(confirm);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Texts of the rows that a list shows. */
	static List<String> rows(ListView list) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.text1);
			res.add((row != null ? row : (TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return res;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Message of the latest AlertDialog. */
	static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	static void press(int whichButton) {
		Button b = ((AlertDialog) dialog()).getButton(whichButton);
		b.performClick();
		idle();
	}
}
