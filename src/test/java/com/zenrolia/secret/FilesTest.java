/*
 * Covers moving records through files: exporting all records or one, importing through
 * FileSelectorActivity, and backups written when the master password changes. list enters the
 * password and adds a Bank record straight to the database before RecordListActivity is built, so
 * each list shows Bank beside the default record. texts decodes a .dat file's records with a given
 * password so file contents can be compared as strings. Docs serves content URIs from plain files
 * for the backup test.
 */
package com.zenrolia.secret;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private final File ext = Environment.getExternalStorageDirectory();

	/** Unlocks with the record Bank ("pin 1234") beside the default record. */
	private static ActivityController<RecordListActivity> list() {
		PasswordActivity pw = App.enter(App.PASSWORD);
		SecretDB db = new SecretDB(pw).open();
		db.addRecord(record("Bank", "pin 1234"));
		db.close();
		return App.start(pw, RecordListActivity.class);
	}

	private static SecretRecord record(String title, String text) {
		SecretRecord r = new SecretRecord(title, null);
		r.setText(text, App.PASSWORD);
		return r;
	}

	/** "title=text" of each record in a .dat file, decrypted with the password. */
	private static String texts(File f, String password) throws Exception {
		// Files are read as ISO-8859-1 text, the same encoding the import test writes with. With
		// the wrong password a record's text comes out empty, as in "Bank=".
		JSONArray a = new JSONObject(new String(Files.readAllBytes(f.toPath()), "ISO8859_1")).getJSONArray("records");
		List<String> res = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			SecretRecord r = new SecretRecord();
			r.fromJSON(a.getJSONObject(i));
			res.add(r.getTitle() + "=" + r.getText(password));
		}
		return res.toString();
	}

	/** Opens the file selector from the list menu and taps the given rows. */
	private static FileSelectorActivity pick(RecordListActivity list, String... rows) {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.importRecord));
		FileSelectorActivity sel = App.next(list, FileSelectorActivity.class);
		// Import must ask for .dat and .txt files.
		assertEquals("dat txt", sel.getIntent().getStringExtra("EXTENSIONS"));
		for (String row : rows)
			tap(sel, row);
		return sel;
	}

	private static void tap(FileSelectorActivity sel, String row) {
		ListView lv = sel.getListView();
		// A row missing from the list gives index -1.
		lv.performItemClick(null, App.rows(lv).indexOf(row), 0);
	}

	@Test
	public void exportAllAsksPermissionThenWritesDatedFile() throws Exception {
		RecordListActivity list = list().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.exportRecord));
		// Export first requests WRITE_EXTERNAL_STORAGE. The file is written only after the result
		// with grant code 0, which is PERMISSION_GRANTED.
		PermissionsRequest req = shadowOf(list).getLastRequestedPermission();
		assertEquals(WRITE_EXTERNAL_STORAGE, req.requestedPermissions[0]);
		shadowOf(list.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		list.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0});
		// The expected name is "secret-" plus today's date as yyyyMMdd plus ".dat".
		String name = "secret-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dat";
		assertEquals(list.getString(R.string.DataExported, name), ShadowToast.getTextOfLatestToast());
		assertEquals("[Bank=pin 1234, My first record=]", texts(new File(ext, name), App.PASSWORD));
	}

	@Test
	public void exportOneRecordEncryptedOrAsText() throws Exception {
		DetailActivity detail = App.tap(list().get(), "Bank", DetailActivity.class).get();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.export));
		// Item 0 is the encrypted export, which asks for its own password. The file then decrypts
		// with exp1, and with the master password it gives empty text.
		shadowOf((AlertDialog) App.dialog()).clickOnItem(0);
		assertEquals(detail.getString(R.string.DefineExportPassword),
				((TextView) App.dialog().findViewById(R.id.changepasswordfor)).getText().toString());
		App.newPassword("exp1", "exp1");
		File dat = new File(ext, "secret/Bank.dat");
		assertEquals(detail.getString(R.string.DataExported, dat.getPath()), ShadowToast.getTextOfLatestToast());
		assertEquals("[Bank=pin 1234]", texts(dat, "exp1"));
		assertEquals("[Bank=]", texts(dat, App.PASSWORD));
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.export));
		// Item 1 writes the record's plain text, UTF-8, to a .txt file.
		shadowOf((AlertDialog) App.dialog()).clickOnItem(1);
		assertEquals("pin 1234", new String(Files.readAllBytes(new File(ext, "secret/Bank.txt").toPath()), "UTF8"));
	}

	@Test
	public void importMergesPickedFileIntoList() throws Exception {
		ActivityController<RecordListActivity> c = list();
		RecordListActivity list = c.get();
		SecretDB db = new SecretDB(list).open();
		JSONObject json = db.toJSON();
		db.close();
		// a.dat holds the current records plus Mail, so the import counts one new record.
		json.getJSONArray("records").put(record("Mail", "pw").toJSON());
		new File(ext, "sub").mkdir();
		Files.write(new File(ext, "sub/a.dat").toPath(), json.toString().getBytes("ISO8859_1"));
		Files.write(new File(ext, "Note.txt").toPath(), "hello".getBytes());
		// bad.dat is not JSON and must fail with CannotImport, while x.jpg must not be listed at
		// all.
		Files.write(new File(ext, "bad.dat").toPath(), "broken".getBytes());
		Files.write(new File(ext, "x.jpg").toPath(), new byte[1]);
		c.pause();
		FileSelectorActivity sel = pick(list);
		String root = "[.., sub/, bad.dat, Note.txt]";
		assertEquals(root, App.rows(sel.getListView()).toString());
		tap(sel, "sub/");
		assertEquals("[.., a.dat]", App.rows(sel.getListView()).toString());
		tap(sel, "..");
		assertEquals(root, App.rows(sel.getListView()).toString());
		tap(sel, "sub/");
		tap(sel, "a.dat");
		App.result(list, sel);
		c.resume();
		assertEquals(list.getString(R.string.DataImported, 1), ShadowToast.getTextOfLatestToast());
		assertEquals("[Bank, Mail, My first record]", App.rows(list.getListView()).toString());
		c.pause();
		// A .txt import becomes a record titled by the file name without its extension, here
		// "Note".
		App.result(list, pick(list, "Note.txt"));
		c.resume();
		assertEquals(list.getString(R.string.DataImported, 1), ShadowToast.getTextOfLatestToast());
		assertEquals("[Bank, Mail, My first record, Note]", App.rows(list.getListView()).toString());
		App.result(list, pick(list, "bad.dat"));
		assertTrue(App.message().matches(list.getString(R.string.CannotImport, ".*", ".*")));
	}

	@Test
	public void backupAfterChangeGoesToSecretDatOrChosenDocument() throws Exception {
		RecordListActivity list = list().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.changePassword));
		// Changing the password rewrites secret.dat under new1.
		App.newPassword("new1", "new1");
		assertEquals("[Bank=pin 1234, My first record=]", texts(new File(ext, "secret.dat"), "new1"));
		File doc = new File(list.getCacheDir(), "backup.dat");
		// With a backup URI set, the next change writes to that document instead, and secret.dat
		// stays readable with new1.
		Robolectric.setupContentProvider(Docs.class, "docs");
		Prefs.setBackupUri(list, Uri.parse("content://docs" + doc.getPath()));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.changePassword));
		App.newPassword("new2", "new2");
		assertEquals("[Bank=pin 1234, My first record=]", texts(doc, "new2"));
		assertEquals("[Bank=pin 1234, My first record=]", texts(new File(ext, "secret.dat"), "new1"));
	}

	/** The document provider behind the URI that the Backup preference's picker gives. */
	public static class Docs extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file at the URI's path with the requested mode string, e.g. "w" or "rw",
			// converted to flags.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * The other provider methods return empty results.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
