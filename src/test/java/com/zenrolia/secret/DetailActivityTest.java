/*
 * Exercises DetailActivity: saving on pause, the title and flags screen, read-only mode and
 * clipboard clearing, TAN lists, paragraph rows, the password generator and display options. Each
 * test stores records under App.PASSWORD with add, unlocks and taps one through open, then checks
 * the views and the record read back by stored. A screen started for a result is built with
 * App.next, and its result is passed back with App.result before the detail controller resumes.
 * menu and choose idle the main looper so that dialogs and posted work exist before the asserts
 * run.
 */
package com.zenrolia.secret;

import static com.zenrolia.secret.App.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	@Test
	public void editsAreSavedWhenLeavingAndDiscardKeepsTheOldText() {
		add("a", "", "old", "");
		ActivityController<DetailActivity> c = open("a");
		DetailActivity d = c.get();
		EditText t = d.findViewById(R.id.text);
		assertEquals("old", text(t));
		t.setText("pin 4711");
		// Pausing writes the edit to the database and also leaves a non-empty secret.dat on
		// external storage.
		c.pause();
		assertEquals("pin 4711", stored("a").getText(App.PASSWORD));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "secret.dat").length() > 0);
		c.resume();
		t.setText("x");
		// Home with unsaved changes asks RecordChanged. The negative button discards them and
		// finishes, so the later pause must still find "pin 4711", not "x".
		menu(d, android.R.id.home);
		assertEquals(d.getString(R.string.RecordChanged), App.message());
		App.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(d.isFinishing());
		c.pause();
		assertEquals("pin 4711", stored("a").getText(App.PASSWORD));
	}

	@Test
	public void titleActivityChangesTitleCategoryAndFlags() {
		add("a", "", "x", "");
		add("b", "Bank", "y", "");
		ActivityController<DetailActivity> c = open("a");
		DetailActivity d = c.get();
		// Tapping the flags view opens TitleActivity; the detail screen is paused first, as the
		// system would pause it.
		d.findViewById(R.id.textFlags).performClick();
		c.pause();
		TitleActivity t = App.next(d, TitleActivity.class);
		TextView title = t.findViewById(R.id.titleEditText);
		assertEquals("a", text(title));
		title.setText("c");
		AutoCompleteTextView cat = t.findViewById(R.id.categoryEditText);
		// Suggestions come from existing records' categories, so "Bank" from record b is item 0.
		assertEquals("Bank", cat.getAdapter().getItem(0));
		t.findViewById(R.id.buttonCategory).performClick();
		App.idle();
		((AlertDialog) App.dialog()).getListView().performItemClick(null, 0, 0);
		assertEquals("Bank", text(cat));
		((CheckBox) t.findViewById(R.id.readonly)).setChecked(true);
		((CheckBox) t.findViewById(R.id.tanmode)).setChecked(true);
		t.findViewById(R.id.okButton).performClick();
		App.result(d, t);
		c.resume();
		// "T R" is the flags text for TAN and read-only. After paragraphs are turned on below, it
		// reads "RP" and the stored record has lost TAN.
		assertEquals("T R", text(d.findViewById(R.id.textFlags)));
		assertEquals("c/Bank", text(d.findViewById(R.id.titleTextView)));
		// paragraphs exclude TAN
		menu(d, R.id.edit);
		c.pause();
		t = App.next(d, TitleActivity.class);
		((CheckBox) t.findViewById(R.id.paramode)).setChecked(true);
		t.findViewById(R.id.okButton).performClick();
		App.result(d, t);
		c.resume();
		assertEquals("RP", text(d.findViewById(R.id.textFlags)));
		SecretRecord r = stored("c");
		assertEquals("Bank", r.getCategory());
		assertTrue(r.isReadonly() && r.isPara() && !r.isTAN());
	}

	@Test
	public void readonlyCopyAndClipboardClearedAfterTimeout() {
		add("a", "", "user bob", "");
		pref().putString("clearclipboardtimeout", "30").commit();
		ActivityController<DetailActivity> c = open("a");
		// The read-only option stores the flag, finishes this screen and starts a fresh one for
		// the same record, whose text has no key listener and so takes no typing.
		menu(c.get(), R.id.readonly);
		assertTrue(c.get().isFinishing());
		assertTrue(stored("a").isReadonly());
		c = App.start(c.get(), DetailActivity.class);
		DetailActivity d = c.get();
		EditText t = d.findViewById(R.id.text);
		assertNull(t.getKeyListener());
		// SDK 35: the platform's text selection picks the word, then the context menu opens
		t.setSelection(5, 8);
		// Range 5..8 of "user bob" is "bob".
		context(t, "Copy bob");
		ClipboardManager cb = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("bob", cb.getText().toString());
		assertEquals(d.getString(R.string.CopiedToClipboard, "bob"), ShadowToast.getTextOfLatestToast());
		c.pause();
		AlarmManager am = (AlarmManager) d.getSystemService(Context.ALARM_SERVICE);
		// Pausing schedules an alarm whose PendingIntent targets PoweroffReceiver, and the test
		// fires it by hand. The clipboard is left alone while it holds other text ("mine") and is
		// emptied while it still holds "bob".
		Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PoweroffReceiver.class.getName(), alarm.getComponent().getClassName());
		cb.setText("mine");
		new PoweroffReceiver().onReceive(d, alarm);
		assertEquals("mine", cb.getText().toString());
		cb.setText("bob");
		new PoweroffReceiver().onReceive(d, alarm);
		assertEquals("", cb.getText().toString());
	}

	@Test
	public void readonlyAfterChangingTheRecordPasswordStillShowsTheText() {
		add("a", "", "pin 4711", "");
		ActivityController<DetailActivity> c = open("a");
		menu(c.get(), R.id.changePassword);
		App.newPassword("n1", "n1");
		// After a new record password, read-only must reopen with the text still readable as "pin
		// 4711".
		menu(c.get(), R.id.readonly);
		assertEquals("pin 4711", text(App.next(c.get(), DetailActivity.class).findViewById(R.id.text)));
	}

	@Test
	public void clearAlarmCarriesTheTextCopiedLast() {
		add("a", "", "user bob moss", "R");
		pref().putString("clearclipboardtimeout", "30").commit();
		ActivityController<DetailActivity> c = open("a");
		EditText t = c.get().findViewById(R.id.text);
		// Two copies in separate pause cycles: 5..8 is "bob", then 9..13 is "moss". The clipboard
		// is emptied only if the last alarm carries "moss", the text copied last.
		t.setSelection(5, 8);
		context(t, "Copy bob");
		c.pause();
		c.resume();
		t.setSelection(9, 13);
		context(t, "Copy moss");
		c.pause();
		AlarmManager am = (AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE);
		new PoweroffReceiver().onReceive(c.get(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
		assertEquals("", ((ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void tanUseAndUndoKeepTheInfoTextAndGotoSelectsByPrefix() {
		// The lines before the blank line are TANs, and "info" after it goes to the text view.
		add("t", "", "111\n222\n223\n\ninfo", "T");
		ActivityController<DetailActivity> c = open("t");
		DetailActivity d = c.get();
		ListView lv = d.findViewById(R.id.tanlist);
		assertEquals("[111, 222, 223]", App.rows(lv).toString());
		assertEquals("info", text(d.findViewById(R.id.text)));
		// Row 1 is "222". Delete hides it and marks it "222*" in the stored text, and undo removes
		// the mark again.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		choose("Delete");
		assertEquals("[111, 223]", App.rows(lv).toString());
		assertEquals("111\n222*\n223\n\ninfo", stored("t").getText(App.PASSWORD));
		menu(d, R.id.undoTAN);
		assertEquals("[111, 222, 223]", App.rows(lv).toString());
		assertEquals("111\n222\n223\n\ninfo", stored("t").getText(App.PASSWORD));
		EditText go = d.findViewById(R.id.GotoTAN);
		// After 2, 2, 9 the field keeps "22", and row 1 ("222"), the first TAN with that prefix,
		// is selected.
		for (int k : new int[] {KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9}) {
			go.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
			go.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
		}
		assertEquals("22", text(go));
		assertEquals(1, lv.getSelectedItemPosition());
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(d.isFinishing());
	}

	@Test
	public void paragraphRowsToggleCollapseAndSaveEdits() {
		// The blank line splits the text into two paragraphs, "a1\nx" and "b2", one row each.
		add("p", "", "a1\nx\n\nb2", "P");
		ActivityController<DetailActivity> c = open("p");
		DetailActivity d = c.get();
		ViewGroup rows = d.findViewById(R.id.paralistView);
		assertEquals(2, rows.getChildCount());
		View r0 = rows.getChildAt(0);
		assertEquals("a1\nx", text(r0.findViewById(R.id.textFirstLine)));
		EditText e = r0.findViewById(R.id.editTextParagraph);
		// Rows start collapsed, and the collapse button opens the row's editor.
		assertEquals(View.GONE, e.getVisibility());
		r0.findViewById(R.id.collapseButton).performClick();
		assertEquals(View.VISIBLE, e.getVisibility());
		e.setText("a9");
		// Collapsing all moves the edit into the first-line view, and saving joins the paragraphs
		// with a blank line: "a9\n\nb2".
		menu(d, R.id.collapseParagraphs);
		r0 = rows.getChildAt(0);
		assertEquals(View.GONE, r0.findViewById(R.id.editTextParagraph).getVisibility());
		assertEquals("a9", text(r0.findViewById(R.id.textFirstLine)));
		c.pause();
		assertEquals("a9\n\nb2", stored("p").getText(App.PASSWORD));
	}

	@Test
	public void generatedPasswordGoesInAtTheCursorAndIsSaved() {
		add("g", "", "ab", "");
		ActivityController<DetailActivity> c = open("g");
		DetailActivity d = c.get();
		((EditText) d.findViewById(R.id.text)).setSelection(1);
		menu(d, R.id.genPassword);
		c.pause();
		GenPasswordActivity g = App.next(d, GenPasswordActivity.class);
		Spinner len = g.findViewById(R.id.spinnerPasswordLength);
		// Position 10 is the last of 11 lengths starting at "5", and it gives the 15 characters
		// the pattern below requires.
		assertEquals(11, len.getCount());
		assertEquals("5", len.getItemAtPosition(0));
		len.setSelection(10);
		((CheckBox) g.findViewById(R.id.checkDigits)).setChecked(true);
		((CheckBox) g.findViewById(R.id.checkSpecial)).setChecked(true);
		((CheckBox) g.findViewById(R.id.checkMixedCase)).setChecked(true);
		String pw = text(g.findViewById(R.id.passwordField));
		// The lookaheads require at least one digit, one lowercase letter, one uppercase letter
		// and one other character.
		assertTrue(pw, pw.matches("(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]).{15}"));
		g.findViewById(R.id.okButton).performClick();
		App.result(d, g);
		c.resume();
		assertEquals("a" + pw + "b", stored("g").getText(App.PASSWORD));
	}

	@Test
	public void displayOptionsLinksFontZoomAndListRowSize() {
		add("u", "", "see www.example.com" + "\n".repeat(40), "");
		// Values are stored as strings. With these settings the list row is 14 px, the record text
		// is 22 px, and fixed font gives MONOSPACE.
		pref().putString("textFontSize", "2").putBoolean("fixedfont", true).putString("listFontSize", "0").commit();
		RecordListActivity list = App.unlock();
		ListView lv = list.getListView();
		assertEquals(14f, ((TextView) lv.getAdapter().getView(0, null, lv)).getTextSize(), 0);
		DetailActivity d = App.tap(list, "u", DetailActivity.class).get();
		EditText t = d.findViewById(R.id.text);
		assertEquals(22f, t.getTextSize(), 0);
		assertEquals(Typeface.MONOSPACE, t.getTypeface());
		// Each call toggles the parse-URLs preference; on, it finds one web link in the text, and
		// off, it finds none.
		menu(d, R.id.clickableLinks);
		assertTrue(Prefs.getParseURLS(d));
		assertEquals(Linkify.WEB_URLS, t.getAutoLinkMask());
		assertEquals(1, t.getUrls().length);
		menu(d, R.id.clickableLinks);
		assertFalse(Prefs.getParseURLS(d));
		assertEquals(0, t.getUrls().length);
		View sv = d.findViewById(R.id.textScrollView);
		// A pinch: one finger down, a second pointer (index 1 in the action bits), then moves that
		// widen the span from 200 to 500, which must enlarge the text.
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200));
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500));
		assertTrue(t.getTextSize() > 22f);
	}

	/** A touch of one finger (ACTION_DOWN) or two, {@code span} pixels apart. */
	private static MotionEvent touch(int action, float span) {
		// ACTION_DOWN gets one pointer and any other action two. They share x = 150 and sit span/2
		// above and below y = 250, so span 200 puts them at y 150 and 350.
		int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			xy[i] = new MotionEvent.PointerCoords();
			xy[i].x = 150;
			xy[i].y = 250 + (i == 0 ? -span : span) / 2;
		}
		// Down and event times are 0, with pressure, size and precision set to 1.
		return MotionEvent.obtain(0, 0, action, n, p, xy, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static SecretRecord stored(String title) {
		SecretDB db = new SecretDB(RuntimeEnvironment.getApplication()).open();
		// Returns the first record with a matching title from a fresh database handle; if no title
		// matches, the test fails with that title.
		for (SecretRecord r : db.getRecords(null))
			if (r.getTitle().equals(title)) {
				db.close();
				return r;
			}
		throw new AssertionError(title);
	}

	private static ActivityController<DetailActivity> open(String title) {
		return App.tap(App.unlock(), title, DetailActivity.class);
	}

	private static android.content.SharedPreferences.Editor pref() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static void menu(DetailActivity d, int id) {
		// The handler is called directly with a RoboMenuItem, so no menu is inflated.
		d.onOptionsItemSelected(new RoboMenuItem(id));
		App.idle();
	}

	/** Opens the context menu of a view, as a long press does, and picks an item. */
	private static void context(View v, String item) {
		// showContextMenu returns true when a menu was shown, and Robolectric shows it as a list
		// dialog that choose reads.
		assertTrue(v.showContextMenu());
		choose(item);
	}

	/** Picks the item with the given title in the context menu shown. */
	private static void choose(String item) {
		App.idle();
		ListView lv = ((AlertDialog) App.dialog()).getListView();
		int i = 0;
		// Searches the dialog's adapter by item title, because row positions depend on the menu.
		while (!item.equals(String.valueOf(lv.getAdapter().getItem(i))))
			i++;
		lv.performItemClick(null, i, i);
		App.idle();
	}
}
