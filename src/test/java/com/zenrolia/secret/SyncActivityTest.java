/*
 * Tests syncing against a desktop server that runs as a separate Java process on a free local port
 * and reads a JSON store file. Each test writes the store, starts the server, presses Sync and
 * polls until the button is enabled again, then checks the message, the list and the database. The
 * server process is destroyed after each test. Host:port validation, error reporting and the host
 * history are covered as well.
 */
package com.zenrolia.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
	private Process server;

	@After
	public void stopServer() {
		// server stays null in tests that never start one.
		if (server != null) server.destroy();
	}

	private static int freePort() throws Exception {
		// Binding to port 0 lets the system pick a free port; the socket closes on return, so
		// another process could take the port before it is used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static SecretRecord record(int id, String title, String text) {
		// The record gets a fixed id and no category, and its text is encrypted under
		// App.PASSWORD.
		SecretRecord r = new SecretRecord(title, null);
		r.setID(id);
		r.setText(text, App.PASSWORD);
		return r;
	}

	/** Starts the stand-in desktop server on a store file holding {@code desktop}; returns its port. */
	private int startServer(JSONObject desktop) throws Exception {
		File store = File.createTempFile("store", ".dat");
		Files.write(store.toPath(), desktop.toString().getBytes("ISO8859_1"));
		int port = freePort();
		// The server source file runs directly on this test's JVM, with Robolectric's android-all
		// jar on the classpath.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("robolectric.dependency.dir") + "/android-all-15-robolectric-14663667-2.jar",
				"stubs/sync/SyncServer.java", "" + port, store.getPath()).redirectErrorStream(true).start();
		// Reading the first output line blocks until the server reports listening, so Sync never
		// runs before it is ready.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
		return port;
	}

	/** Enters host:port, presses Sync and waits for the answer. */
	private static void sync(SyncActivity sync, String hostport) throws Exception {
		((EditText) sync.findViewById(R.id.hostport)).setText(hostport);
		sync.findViewById(R.id.syncbutton).performClick();
		// The button stays disabled while syncing; polling every 50 ms for at most 200 rounds,
		// about 10 seconds, while idling lets posted results be handled.
		for (int i = 0; i < 200 && !sync.findViewById(R.id.syncbutton).isEnabled(); i++) {
			Thread.sleep(50);
			App.idle();
		}
		App.idle();
	}

	@Test
	public void syncAppliesDesktopChangesToList() throws Exception {
		PasswordActivity pw = App.enter(App.PASSWORD);
		SecretDB db = new SecretDB(pw).open();
		// Local records 2 and 3 exist; the store updates 2, adds 10 and marks 3 deleted, which
		// gives three changes.
		db.addRecordWithID(record(2, "Bank", "pin 1234"));
		db.addRecordWithID(record(3, "Old", "gone"));
		db.close();
		int port = startServer(new JSONObject()
				.put("records", new JSONArray().put(record(2, "Bank 2", "pin 5678").toJSON()).put(record(10, "Desk", "new").toJSON()))
				.put("deleted", new JSONArray().put(3)));

		ActivityController<RecordListActivity> c = App.start(pw, RecordListActivity.class);
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.sync));
		// The list is paused while the sync screen runs and is resumed afterwards, when it must
		// show the new rows.
		c.pause();
		SyncActivity sync = App.next(c.get(), SyncActivity.class);
		sync(sync, "127.0.0.1:" + port);
		assertEquals(sync.getString(R.string.UpdatedRecords, 3), App.message());
		c.resume();
		assertEquals("[Bank 2, Desk, My first record]", App.rows(c.get().getListView()).toString());
		db.open();
		assertEquals("pin 5678", db.getRecord(2).getText(App.PASSWORD));
		db.close();
	}

	@Test
	public void syncStillAppliesTheDesktopRecordsWhenTheScreenIsLeftWhileItRuns() throws Exception {
		PasswordActivity pw = App.enter(App.PASSWORD);
		int port = startServer(new JSONObject().put("records", new JSONArray().put(record(10, "Desk", "new").toJSON())));
		// Menu item Menu.FIRST + 1 opens sync from the password screen.
		pw.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		ActivityController<SyncActivity> c = App.start(pw, SyncActivity.class);
		((EditText) c.get().findViewById(R.id.hostport)).setText("127.0.0.1:" + port);
		c.get().findViewById(R.id.syncbutton).performClick();
		// The sync screen is torn down right after the press, and the later read checks that
		// record 10 was still written.
		c.pause().stop().destroy();
		for (int i = 0; i < 200 && !c.get().findViewById(R.id.syncbutton).isEnabled(); i++) {
			Thread.sleep(50);
			App.idle();
		}
		SecretDB db = new SecretDB(pw).open();
		assertEquals("new", db.getRecord(10).getText(App.PASSWORD));
		db.close();
	}

	@Test
	public void syncFromPasswordScreenRefusesBadHostAndReportsErrors() throws Exception {
		PasswordActivity pw = App.enter(App.PASSWORD);
		pw.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		SyncActivity sync = App.next(pw, SyncActivity.class);
		// Input without a port is refused with EnterHostPort.
		sync(sync, "127.0.0.1");
		assertEquals(sync.getString(R.string.EnterHostPort), App.message());
		// A just-released port with no listener makes the connection fail.
		String hostport = "127.0.0.1:" + freePort();
		sync(sync, hostport);
		assertTrue(App.message().startsWith(sync.getString(R.string.SyncError, hostport, "")));
		// The neutral button on the error message starts an ACTION_VIEW intent.
		App.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_VIEW, shadowOf(sync).getNextStartedActivity().getAction());

		sync.findViewById(R.id.historyButton).performClick();
		App.idle();
		ListView items = ((AlertDialog) App.dialog()).getListView();
		// The history list holds the failed host:port and one more entry, and tapping that second
		// entry clears the history.
		assertEquals(2, items.getCount());
		assertEquals(hostport, ((MenuItem) items.getItemAtPosition(0)).getTitle());
		items.performItemClick(null, 1, 1);
		assertEquals("[]", Arrays.toString(Prefs.getHostPortHistory(sync)));
	}

	@Test
	public void hostPortHistoryMostRecentFirstWithoutDuplicates() {
		Context ctx = RuntimeEnvironment.getApplication();
		Prefs.addHostPortToHistory(ctx, "a:1");
		Prefs.addHostPortToHistory(ctx, "b:2");
		// Adding a:1 again moves it to the front without keeping a second copy.
		Prefs.addHostPortToHistory(ctx, "a:1");
		assertEquals("[a:1, b:2]", Arrays.toString(Prefs.getHostPortHistory(ctx)));
	}
}
