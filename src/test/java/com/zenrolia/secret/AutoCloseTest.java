/*
 * Checks that AutoCloseManager finishes every open activity together on an inactivity timeout, on
 * screen off, and when the app is left with autoclose on. It also checks that a Wi-Fi state change
 * starts PasswordActivity and that the last record reopens with its selection. closeAll runs
 * before and after each test, so activities from one test don't carry into the next. Tests drive
 * the UI through App helpers and set options through the default SharedPreferences.
 */
package com.zenrolia.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AutoCloseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void closeAll() {
		AutoCloseManager.closeAllActivities();
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	@Test
	public void inactivityTimeoutClosesAllOnTheMainThread() throws InterruptedException {
		RecordListActivity list = App.unlock();
		DetailActivity detail = App.tap(list, list.getString(R.string.DefaultRecord), DetailActivity.class).get();
		// The loop sleeps up to 50 × 100 ms = 5 s and stops early once the main looper has queued
		// work, which is the timer's close request.
		prefs().putString("timeout", "1").commit();
		for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(100);
		// the timer has timed out by now, but the closing waits for the main thread
		assertFalse(detail.isFinishing());
		// Running that queued work is what finishes both screens.
		App.idle();
		assertTrue(list.isFinishing() && detail.isFinishing());
	}

	@Test
	public void screenOffClosesAllAndLastRecordReopensAtItsPlace() {
		SecretRecord rec = new SecretRecord("r", "");
		rec.setText("pin 1234", App.PASSWORD);
		new SecretDB(app).open().addRecord(rec);
		RecordListActivity list = App.unlock();
		DetailActivity detail = App.tap(list, "r", DetailActivity.class).get();
		((EditText) detail.findViewById(R.id.text)).setSelection(4, 8);
		// Selection 4..8 of "pin 1234" is "1234", and the next unlock must reopen this record with
		// that range selected.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		App.idle();
		assertTrue(list.isFinishing() && detail.isFinishing());
		DetailActivity again = App.next(App.unlock(), DetailActivity.class);
		EditText text = again.findViewById(R.id.text);
		assertEquals(detail.id, again.id);
		assertEquals("1234", text.getText().subSequence(text.getSelectionStart(), text.getSelectionEnd()).toString());
	}

	@Test
	public void closeAllSavesTheRecordShownNotOneThatFinishedAfterStartingIt() {
		App.add("r", "", "pin 1234", "");
		ActivityController<DetailActivity> c = App.tap(App.unlock(), "r", DetailActivity.class);
		// Going read-only starts a second DetailActivity for the record. The first is then
		// destroyed, and the saved selection must come from the second, which is still shown.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.readonly));
		DetailActivity again = App.next(c.get(), DetailActivity.class);
		c.pause().stop().destroy();
		((EditText) again.findViewById(R.id.text)).setSelection(4, 8);
		AutoCloseManager.closeAllActivities();
		assertEquals(4, Prefs.getLastRecordSelStart(app));
	}

	@Test
	public void leavingTheAppClosesAllOnlyWithAutoCloseOn() {
		// A controller is kept so the list can be paused and stopped the way the app going to the
		// background would.
		ActivityController<RecordListActivity> c = App.start(App.enter(App.PASSWORD), RecordListActivity.class);
		ActivityController<DetailActivity> d = App.tap(c.get(), c.get().getString(R.string.DefaultRecord), DetailActivity.class);
		// Closing the detail screen makes the list visible again, and that alone must not finish
		// it.
		d.get().finish();
		d.pause().stop().destroy();
		assertFalse(c.get().isFinishing());
		prefs().putBoolean("autoclose", false).commit();
		c.pause().stop();
		assertFalse(c.get().isFinishing());
		prefs().putBoolean("autoclose", true).commit();
		// The list has to be restarted before it is stopped again, this time with autoclose on.
		c.restart().resume().pause().stop();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void wifiChangeBringsPasswordScreenBack() {
		App.unlock();
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		App.idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
	}
}
