/*
 * Tests SecretDB directly on the application context. The constructor registers the passwords old
 * and pw and adds five records, each with text t plus its title: a, b and x under Home with pw,
 * old and zz, c unfiled, and d under Work. JUnit makes a new instance for each test, so every test
 * starts from that set and closes the database afterwards. The tests cover categories, password
 * checks and re-encryption, .dat export and import, text import in two encodings, and applying
 * sync JSON.
 */
package com.zenrolia.secret.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SecretDBTest {
	/**
	 * As a field, the database is open before the constructor fills it.
	 */
	private final SecretDB db = new SecretDB(RuntimeEnvironment.getApplication()).open();

	public SecretDBTest() {
		db.addPassword("old");
		db.addPassword("pw");
		add("a", "Home", "pw");
		add("b", "Home", "old");
		add("c", "", "pw");
		add("d", "Work", "pw");
		add("x", "Home", "zz");
	}

	/** Adds a record whose text is "t" + title. */
	private void add(String title, String category, String password) {
		SecretRecord r = new SecretRecord(title, category);
		r.setText("t" + title, password);
		db.addRecord(r);
	}

	private String titles(String category) {
		List<String> res = new ArrayList<>();
		for (SecretRecord r : db.getRecords(category))
			res.add(r.getTitle());
		return res.toString();
	}

	private String categories() {
		// Sorting keeps the check independent of the order the database returns.
		List<String> res = db.getCategories();
		Collections.sort(res);
		return res.toString();
	}

	private String text(int pos, String password) {
		// The positions follow getRecords(null), which lists a, b, c, d, x by title.
		return db.getRecords(null).get(pos).getText(password);
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void categoriesAndRecordsByCategory() {
		assertEquals("[Home, Work]", categories());
		assertEquals("[a, b, x]", titles("Home"));
		assertEquals("[c]", titles(""));
		assertEquals("[a, b, c, d, x]", titles(null));
		db.renameCategory("Home", "Private");
		db.removeCategory("Work");
		assertEquals("[Private]", categories());
		// Removing Work moves d to the unfiled records instead of deleting it.
		assertEquals("[c, d]", titles(""));
	}

	@Test
	public void isPasswordOKForAnyRecordsPassword() {
		// PW matches pw ignoring case, and zz is accepted because x opens with it, although it was
		// never added.
		assertTrue(db.isPasswordOK("PW"));
		assertTrue(db.isPasswordOK("zz"));
		assertFalse(db.isPasswordOK("yy"));
	}

	@Test
	public void changePasswordOfCategoryReencryptsWhatAKnownPasswordOpens() {
		// Only a is re-encrypted, from pw to old: b is already under old, and x's password zz was
		// never added, so x stays under zz.
		assertEquals(1, db.changePassword("old", "Home"));
		assertEquals("ta tb tc td tx", text(0, "old") + " " + text(1, "old") + " " + text(2, "pw")
				+ " " + text(3, "pw") + " " + text(4, "zz"));
	}

	@Test
	public void datImportAddsOnlyMissingRecords() throws Exception {
		// After every record is exported, c, the only unfiled record, is deleted, and the import
		// adds back only that missing one.
		db.writeDatFile("all.dat");
		db.deleteRecord(db.getRecords("").get(0).getID());
		assertEquals(1, db.readFile(new File(Environment.getExternalStorageDirectory(), "all.dat"), "Work"));
		assertEquals("[a, b, c, d, x]", titles(null));
		assertEquals("tc", text(2, "pw"));
	}

	@Test
	public void datFileKeepsTitleAndCategoryBeyondLatin1() throws Exception {
		// Deleting the Дом records removes the Cyrillic record, and the import must restore both
		// its title and its category.
		add("Почта", "Дом", "pw");
		db.writeDatFile("all.dat");
		db.deleteRecords("Дом");
		assertEquals(1, db.readFile(new File(Environment.getExternalStorageDirectory(), "all.dat"), ""));
		assertEquals("[Почта]", titles("Дом"));
	}

	@Test
	public void txtImportMakesOneRecordUnderTheCurrentPassword() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "e.TXT");
		// An upper-case .TXT extension still imports as one record titled e, placed in Work and
		// encrypted under pw.
		Files.write(f.toPath(), "Grüße\n".getBytes("UTF8"));
		assertEquals(1, db.readFile(f, "Work"));
		assertEquals("[d, e]", titles("Work"));
		assertEquals("Grüße\n", text(4, "pw"));
	}

	@Test
	public void greekTxtImportUnderAGreekLocale() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.txt");
		Files.write(f.toPath(), "Καλημέρα".getBytes("windows-1253"));
		// The file is windows-1253 bytes read under a Greek default locale, and finally resets the
		// locale to US so later tests see the usual default.
		Locale.setDefault(new Locale("el"));
		try {
			db.readFile(f, "Work");
		} finally {
			Locale.setDefault(Locale.US);
		}
		assertEquals("Καλημέρα", text(4, "pw"));
	}

	@Test
	public void updateFromJSONAppliesSyncFlags() throws Exception {
		List<SecretRecord> r = db.getRecords(null);
		r.get(1).setTitle("b2");
		SecretRecord n = new SecretRecord("n", "");
		n.setID(50);
		n.setText("tn", "pw");
		// a is flagged deleted, b is renamed and flagged modified, n is new with id 50 and flagged
		// initial, and c carries no flag: three records change while c stays as it is.
		JSONArray a = new JSONArray().put(r.get(0).toJSON().put("deleted", true))
				.put(r.get(1).toJSON().put("modified", true)).put(n.toJSON().put("initial", true))
				.put(r.get(2).toJSON());
		assertEquals(3, db.updateFromJSON(new JSONObject().put("records", a)));
		assertEquals("[b2, c, d, n, x]", titles(null));
		assertEquals("tn", db.getRecord(50).getText("pw"));
	}
}
