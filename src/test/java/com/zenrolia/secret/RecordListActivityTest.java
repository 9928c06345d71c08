/*
 * Exercises the record list: sorting, the category spinner, opening records locked with another
 * password, adding records, changing passwords per category or for all records, editing
 * categories, deleting records and the register menu item. add() writes records straight to the
 * database before App.unlock() opens the list, so they appear on the first load. The spinner holds
 * All, then Unfiled only while some record has no category, then the sorted categories and Edit
 * categories. The positions passed to select() therefore depend on which categories a test
 * created.
 */
package com.zenrolia.secret;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {
	@After
	public void closeAll() {
		AutoCloseManager.closeAllActivities();
	}

	private static SecretDB db() {
		// Each call opens a new handle on the application context, so the state the activity
		// committed is read back.
		return new SecretDB(RuntimeEnvironment.getApplication()).open();
	}

	private static void add(String title, String category, String password) {
		SecretRecord rec = new SecretRecord(title, category);
		// Every record gets the text t, encrypted under the given password.
		rec.setText("t", password);
		db().addRecord(rec);
	}

	private static Spinner spinner(RecordListActivity list) {
		// The category spinner is the action bar's custom view.
		return (Spinner) list.getSupportActionBar().getCustomView();
	}

	private static void select(RecordListActivity list, int pos) {
		spinner(list).setSelection(pos);
		// Idling lets the selection take effect and reload the list before its rows are read.
		App.idle();
	}

	private static String rows(RecordListActivity list) {
		return App.rows(list.getListView()).toString();
	}

	/** A context menu item for the list row at pos, as a long press gives it. */
	private static MenuItem item(int id, final int pos) {
		// The position and the id are both pos, and the target view is null.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		};
	}

	private static void changePassword(RecordListActivity list, String password, String confirm) {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.changePassword));
		App.newPassword(password, confirm);
	}

	@Test
	public void listSortsTitlesMarksUnknownPasswordsAndOffersCategories() {
		add("b", "Work", App.PASSWORD);
		add("a", "", App.PASSWORD);
		add("C", "Home", "other");
		RecordListActivity list = App.unlock();
		// Titles sort ignoring case, and C, encrypted under a password other than the one entered,
		// is marked with #.
		assertEquals("[a, b, C#]", rows(list));
		// Tapping that third row asks for its password; entering it opens the detail screen, and
		// the mark then disappears.
		list.getListView().performItemClick(null, 2, 2);
		assertEquals(list.getString(R.string.PasswordNeeded), App.message());
		((EditText) shadowOf((AlertDialog) App.dialog()).getView()).setText("other");
		App.press(BUTTON_POSITIVE);
		App.start(list, DetailActivity.class);
		assertEquals("[a, b, C]", rows(list));
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < spinner(list).getCount(); i++)
			items.add(spinner(list).getItemAtPosition(i));
		// Counts appear in brackets, so with Unfiled present, position 3 is Work and position 4
		// opens the category editor.
		assertEquals("[All, Unfiled (1), Home (1), Work (1), Edit categories]", items.toString());
		select(list, 3);
		assertEquals("[b]", rows(list));
		select(list, 4);
		App.start(list, CategoriesActivity.class);
	}

	@Test
	public void unfiledStaysSelectedAfterOpeningARecord() {
		add("a", "", App.PASSWORD);
		add("b", "Work", App.PASSWORD);
		// Keeping the controller lets the test pause and resume the same list later.
		ActivityController<RecordListActivity> c = App.start(App.enter(App.PASSWORD), RecordListActivity.class);
		select(c.get(), 1);
		App.tap(c.get(), "a", DetailActivity.class);
		// After returning from the record, the Unfiled filter at position 1 must still apply and
		// leave only a.
		c.pause().resume();
		assertEquals("[a]", rows(c.get()));
	}

	@Test
	public void addCreatesRecordUnderCurrentPasswordAndOpensIt() {
		RecordListActivity list = App.unlock();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		TitleActivity title = App.next(list, TitleActivity.class);
		// OK with an empty title shows EnterTitle and keeps the screen open.
		title.findViewById(R.id.okButton).performClick();
		assertEquals(title.getString(R.string.EnterTitle), App.message());
		assertFalse(title.isFinishing());
		((EditText) title.findViewById(R.id.titleEditText)).setText("Bank");
		((EditText) title.findViewById(R.id.categoryEditText)).setText("Money");
		title.findViewById(R.id.okButton).performClick();
		// Once the title screen's result reaches the list, the list must start DetailActivity for
		// the new record, whose id is read from that activity.
		App.result(list, title);
		SecretRecord rec = db().getRecord(App.next(list, DetailActivity.class).id);
		assertEquals("Bank Money", rec.getTitle() + " " + rec.getCategory());
		// The new record is encrypted with the password used to unlock.
		assertTrue(rec.canDecrypt(App.PASSWORD));
	}

	@Test
	public void changePasswordOfCategoryThenOfAllRecords() {
		add("a", "", App.PASSWORD);
		add("b", "Work", App.PASSWORD);
		RecordListActivity list = App.unlock();
		// Position 2 is Work: All, Unfiled, Work.
		select(list, 2);
		changePassword(list, "", "");
		assertEquals(list.getString(R.string.AlertEnterPassword), App.message());
		changePassword(list, "n1", "n2");
		assertEquals(list.getString(R.string.AlertPasswordsDontMatch), App.message());
		// A refused change leaves b, the second record, under the old password.
		assertTrue(db().getRecords(null).get(1).canDecrypt(App.PASSWORD));
		changePassword(list, "n1", "n1");
		// Only the Work record is re-encrypted, so the count is 1 and a keeps the old password.
		assertEquals(list.getString(R.string.PasswordChanged, 1), App.message());
		List<SecretRecord> recs = db().getRecords(null);
		assertTrue(recs.get(0).canDecrypt(App.PASSWORD) && recs.get(1).canDecrypt("n1"));
		select(list, 0);
		// With All selected, both records change and the count is 2.
		changePassword(list, "n2", "n2");
		assertEquals(list.getString(R.string.PasswordChanged, 2), App.message());
		recs = db().getRecords(null);
		assertTrue(recs.get(0).canDecrypt("n2") && recs.get(1).canDecrypt("n2"));
	}

	@Test
	public void categoriesRenameDeleteWithRecordsAndMoveToUnfiled() {
		add("a", "Home", App.PASSWORD);
		add("b", "Work", App.PASSWORD);
		add("c", "Misc", App.PASSWORD);
		RecordListActivity list = App.unlock();
		// No record lacks a category, so there is no Unfiled entry, and position 4 after All,
		// Home, Misc and Work is Edit categories.
		select(list, 4);
		CategoriesActivity cats = App.next(list, CategoriesActivity.class);
		List<String> names = App.rows(cats.getListView());
		cats.onContextItemSelected(item(3, names.indexOf("Home"))); // Rename
		((EditText) shadowOf((AlertDialog) App.dialog()).getView()).setText("Private");
		App.press(BUTTON_POSITIVE);
		cats.onContextItemSelected(item(2, names.indexOf("Work"))); // Delete
		App.press(BUTTON_POSITIVE);
		// Misc is looked up again because the list changed; the neutral button removes the
		// category but keeps its record.
		cats.onContextItemSelected(item(2, App.rows(cats.getListView()).indexOf("Misc")));
		App.press(BUTTON_NEUTRAL);
		assertEquals("[Private]", App.rows(cats.getListView()).toString());
		SecretDB db = db();
		// Work's record is deleted with its category, a is now under Private, and c has become
		// unfiled: 2 records in all, 1 under Private and 1 unfiled.
		assertEquals("2 1 1", db.getRecordCount(null) + " " + db.getRecordCount("Private") + " " + db.getRecordCount(""));
	}

	@Test
	public void deleteOneRecordThenTheCategoryThenAll() {
		add("a", "", App.PASSWORD);
		add("b", "Work", App.PASSWORD);
		add("c", "Work", App.PASSWORD);
		add("d", "", App.PASSWORD);
		RecordListActivity list = App.unlock();
		// Menu.FIRST + 1 on row 0 asks to remove record a.
		list.onContextItemSelected(item(Menu.FIRST + 1, 0));
		assertEquals(list.getString(R.string.RemoveRecord, "a"), App.message());
		App.press(BUTTON_POSITIVE);
		assertEquals("[b, c, d]", rows(list));
		// Position 2 is Work, so remove-all names that category and its two records.
		select(list, 2);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.removeAllRecords));
		assertEquals(list.getString(R.string.RemoveAllInCategory, 2, "Work"), App.message());
		App.press(BUTTON_POSITIVE);
		// Back on All only d is left, and remove-all then counts every record.
		select(list, 0);
		assertEquals("[d]", rows(list));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.removeAllRecords));
		assertEquals(list.getString(R.string.RemoveAll, 1), App.message());
		App.press(BUTTON_POSITIVE);
		assertEquals("[]", rows(list));
	}

	@Test
	public void registerMenuItemShowsWhileNotRegistered() {
		RecordListActivity list = App.unlock();
		Menu menu = new RoboMenu(list);
		// The menu is both created and prepared, as happens before it is shown.
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.register).isVisible());
	}
}
