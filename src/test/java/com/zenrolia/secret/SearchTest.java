/*
 * Tests full-text search in four places: hits listed by the record list, the selection of matches
 * in the detail screen, the offsets the database search reports, and the password prompt opened
 * from a hit. query() builds ACTION_SEARCH intents, and the tests hand them straight to
 * onNewIntent.
 */
package com.zenrolia.secret;

import static com.zenrolia.secret.App.add;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchListsHitsInTheCategoryFirstAndSelectsMatchesInTheRecord() {
		add("Key box", "c1", "a", "");
		add("b", "", "my key, key", "");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("category", "c1").commit();
		RecordListActivity list = App.unlock();
		list.onNewIntent(query("key"));
		SearchResultsActivity res = App.next(list, SearchResultsActivity.class);
		// Each result row joins the title and the text with a colon.
		assertEquals("[Key box: a]", App.rows(res.getListView()).toString());
		// The text "ey," occurs only in b's text "my key, key", at offsets 4 to 7, so the detail
		// screen opens with that range selected.
		list.onNewIntent(query("ey,"));
		res = App.next(list, SearchResultsActivity.class);
		DetailActivity d = App.tap(res, "b: my key, key", DetailActivity.class).get();
		EditText t = d.findViewById(R.id.text);
		assertEquals("4-7", t.getSelectionStart() + "-" + t.getSelectionEnd());
		// A new search in the open record moves past the current selection to the next hit at
		// 8-11, then wraps around to the first hit at 3-6.
		d.onNewIntent(query("key"));
		assertEquals("8-11", t.getSelectionStart() + "-" + t.getSelectionEnd());
		d.onNewIntent(query("key"));
		assertEquals("3-6", t.getSelectionStart() + "-" + t.getSelectionEnd());
		// When nothing matches, a toast reports it instead.
		d.onNewIntent(query("zz"));
		assertEquals(d.getString(R.string.SearchNotFound, "zz"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dbSearchOffsetsTitleHitsTanInfoAndUnknownPasswords() {
		add("Key", "", "a key KEY", "");
		add("t", "", "key1\n\nkey", "T");
		SecretDB db = new SecretDB(RuntimeEnvironment.getApplication()).open();
		SecretRecord other = new SecretRecord("keyx", "");
		other.setText("key", "other");
		db.addRecord(other);
		// The unlock password is added to the database before searching.
		db.addPassword(App.PASSWORD);
		StringBuilder hits = new StringBuilder();
		// Each hit prints as title, start and length, and KEY matches any case: a title hit gives
		// 0/0, and each text hit gives its offset and length 3. keyx, encrypted under another
		// password, gives only its title hit, and t gives only its first text hit.
		for (SecretDB.SearchResult r : db.search("KEY", null))
			hits.append(r.displaytext.toString().split(":")[0] + " " + r.selstart + "/" + r.sellength + ", ");
		assertEquals("Key 0/0, Key 2/3, Key 6/3, keyx 0/0, t 0/3, ", hits.toString());
		db.close();
	}

	@Test
	public void passwordPromptOfAResultGivesTheKeyboardATextPasswordField() {
		add("a", "", "x", "");
		SecretRecord other = new SecretRecord("keyx", "");
		other.setText("y", "other");
		new SecretDB(RuntimeEnvironment.getApplication()).open().addRecord(other);
		RecordListActivity list = App.unlock();
		list.onNewIntent(query("key"));
		App.next(list, SearchResultsActivity.class).getListView().performItemClick(null, 0, 0);
		EditorInfo keyboard = new EditorInfo();
		// Asking the prompt's view for an input connection fills the EditorInfo a keyboard would
		// get, which must describe a text password field.
		shadowOf((AlertDialog) App.dialog()).getView().onCreateInputConnection(keyboard);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, keyboard.inputType);
	}

	private static Intent query(String q) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q);
	}
}
