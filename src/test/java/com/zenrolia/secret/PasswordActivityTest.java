/*
 * Drives the password screen under Robolectric through four cases: a first start with
 * confirmation, counting wrong passwords up to the erase limit, opening as soon as the typed text
 * fits, and the number pad. Each test builds the screen with start(), enters text with type() and
 * compares the latest message through check(). closeAll() runs after every test so that no open
 * activity carries over into the next.
 */
package com.zenrolia.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.zenrolia.secret.data.SecretDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
	private PasswordActivity pw;

	@After
	public void closeAll() {
		AutoCloseManager.closeAllActivities();
	}

	private void start() {
		pw = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		// Idling after the build lets posted work, such as the first-start message, run before the
		// checks.
		App.idle();
	}

	private void type(String password, String confirm) {
		((EditText) pw.findViewById(R.id.passwordField)).setText(password);
		((EditText) pw.findViewById(R.id.confirmField)).setText(confirm);
		// OK is pressed only after both fields are set, and idling lets the resulting message or
		// next screen appear.
		pw.findViewById(R.id.okButton).performClick();
		App.idle();
	}

	private void check(int msg) {
		assertEquals(pw.getString(msg), App.message());
	}

	private int records() {
		// A null category counts every record through a fresh handle, so erased records show up as
		// a drop in the count.
		return new SecretDB(pw).open().getRecordCount(null);
	}

	@Test
	public void firstStartAsksForConfirmedPasswordAndCreatesDefaultRecord() {
		start();
		check(R.string.FirstStart);
		assertEquals(View.VISIBLE, pw.findViewById(R.id.confirmField).getVisibility());
		// Empty input is refused before the two fields are compared.
		type("", "");
		check(R.string.AlertEnterPassword);
		type("a", "b");
		check(R.string.AlertPasswordsDontMatch);
		// A mismatch must not leave the screen.
		assertNull(shadowOf(pw).getNextStartedActivity());
		type(App.PASSWORD, App.PASSWORD);
		RecordListActivity list = App.next(pw, RecordListActivity.class);
		// A first start leaves exactly one row, the default record.
		assertEquals("[" + pw.getString(R.string.DefaultRecord) + "]", App.rows(list.getListView()).toString());
	}

	@Test
	public void wrongPasswordsAreCountedAndPastTheLimitEraseAllRecords() {
		// Once App.unlock() has set things up, the screen opens with the confirm field hidden, as
		// checked below.
		App.unlock();
		start();
		// The erase limit is stored as the string 3.
		PreferenceManager.getDefaultSharedPreferences(pw).edit().putString("eraseData", "3").commit();
		assertEquals(View.GONE, pw.findViewById(R.id.confirmField).getVisibility());
		type("x", "");
		check(R.string.PasswordWrong);
		assertEquals(1, Prefs.getWrongPasswordCount(pw));
		// The correct password resets the count: three more wrong tries below give 3, not 4.
		type(App.PASSWORD, "");
		App.next(pw, RecordListActivity.class);
		for (int i = 0; i < 3; i++)
			type("x", "");
		check(R.string.PasswordWrong);
		assertEquals(3, Prefs.getWrongPasswordCount(pw));
		// At exactly the limit the record is still kept; the fourth wrong try passes the limit and
		// erases everything.
		assertEquals(1, records());
		type("x", "");
		check(R.string.MaxPasswordWrong);
		assertEquals(0, records());
		// Confirming the erase message finishes the screen.
		App.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pw.isFinishing());
	}

	@Test
	public void openCompleteOpensListAsSoonAsTypedPasswordFits() {
		PreferenceManager.getDefaultSharedPreferences(App.unlock()).edit().putBoolean("opencomplete", true).commit();
		start();
		EditText field = pw.findViewById(R.id.passwordField);
		// The partial text opens nothing; adding the last character makes it match, and the list
		// opens without pressing OK.
		field.setText("master");
		assertNull(shadowOf(pw).getNextStartedActivity());
		field.append("1");
		App.next(pw, RecordListActivity.class);
	}

	@Test
	public void numberPadFromMenuTypesDigitsDeletesAndOpensList() {
		// The password set here is digits only, so the pad can enter it.
		App.unlock("12");
		start();
		// Menu item Menu.FIRST + 2 shows the number pad and hides the normal OK button.
		pw.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		View pad = pw.findViewById(R.id.NumButtonTable);
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertEquals(View.GONE, pw.findViewById(R.id.okButton).getVisibility());
		pad.findViewWithTag("1").performClick();
		pad.findViewWithTag("3").performClick();
		// The sequence 1, 3, delete, 2 leaves 12, because delete removes only the last digit.
		pw.findViewById(R.id.ButtonDel).performClick();
		pad.findViewWithTag("2").performClick();
		assertEquals("12", ((EditText) pw.findViewById(R.id.passwordField)).getText().toString());
		pw.findViewById(R.id.ButtonOK).performClick();
		App.next(pw, RecordListActivity.class);
	}
}
