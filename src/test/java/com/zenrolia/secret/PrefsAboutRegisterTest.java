/*
 * Covers three screens reached from the record list menu: preferences, about and registration. The
 * preferences test checks the order of keys and that a list preference's summary follows its value
 * and changes the list row layout. The about test follows the support link, the registration line
 * and the send-log action, and then checks the standalone about activity. The register test enters
 * a wrong key and counts licence nags.
 */
package com.zenrolia.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrolia.util.Register;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PrefsAboutRegisterTest {

	private static String text(TextView v) {
		return v.getText().toString();
	}

	@Test
	public void prefsShowEveryKeyAndListSummaries() {
		RecordListActivity list = App.unlock();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.prefs));
		PrefsActivity prefs = App.next(list, PrefsActivity.class);
		PreferenceScreen screen = prefs.getPreferenceScreen();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			keys.add(screen.getPreference(i).getKey());
		// These are the top-level keys in screen order, so adding, removing or moving a preference
		// changes this string.
		assertEquals("[timeout, autoclose, clearclipboardtimeout, additionalwordseps, opencomplete, textFontSize, "
				+ "fixedfont, listFontSize, eraseData, setbackup]", keys.toString());
		String[] sizes = prefs.getResources().getStringArray(R.array.fontSizeEntries);
		ListPreference size = (ListPreference) prefs.findPreference("listFontSize");
		// By default the summary is the third font-size entry; value 1 selects the second entry,
		// and the list then uses the medium row layout.
		assertEquals(sizes[2], size.getSummary());
		size.setValue("1");
		App.idle();
		assertEquals(sizes[1], size.getSummary());
		assertEquals(R.layout.rowmedium, Prefs.getListRowResource(prefs));
	}

	@Test
	public void aboutShowsVersionSupportRegistrationAndSendsLog() throws Exception {
		RecordListActivity list = App.unlock();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		// The about screen is a fragment tagged dialog, and pending transactions are run so that
		// its view exists before the lookup.
		list.getSupportFragmentManager().executePendingTransactions();
		App.idle();
		android.view.View about = list.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals("Secret! 2.3.2", text(about.findViewById(R.id.versioninfo)));
		TextView support = about.findViewById(R.id.supportView);
		((Spanned) support.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(support);
		// Clicking the first clickable span in the support text must start an intent with a mailto
		// address.
		assertEquals("mailto", shadowOf(list).getNextStartedActivity().getData().getScheme());
		TextView reg = about.findViewById(R.id.RegisteredTo);
		assertEquals(list.getString(R.string.NotRegistered), text(reg));
		// While the app is unregistered, tapping this line starts RegisterActivity.
		reg.performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		((Toolbar) about.findViewById(R.id.aboutToolbar)).getMenu().performIdentifierAction(R.id.sendLog, 0);
		// Send log goes through a chooser whose inner intent carries a content URI from the app's
		// provider, backed by a file in the external cache directory.
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.zenrolia.secret.provider", "content://" + uri.getAuthority());
		assertTrue(new File(list.getExternalCacheDir(), uri.getLastPathSegment()).exists());
		// The \A delimiter makes Scanner return the whole stream as one token; the log must start
		// with the name and version line and contain logcat's main buffer marker.
		String log = new Scanner(list.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next();
		assertTrue(log, log.startsWith("Secret! 2.3.2") && log.contains("beginning of main"));

		// The standalone activity must show the same version and registration text as the
		// fragment.
		AboutActivity act = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Secret! 2.3.2", text(act.findViewById(R.id.versioninfo)));
		assertEquals(list.getString(R.string.NotRegistered), text(act.findViewById(R.id.RegisteredTo)));
	}

	@Test
	public void registerRefusesWrongKeyAndLicenceCheckNagsEveryFifthTime() {
		RecordListActivity list = App.unlock();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.register));
		RegisterActivity reg = App.next(list, RegisterActivity.class);
		((EditText) reg.findViewById(R.id.user)).setText("Ann");
		((EditText) reg.findViewById(R.id.key)).setText("12345");
		reg.findViewById(R.id.okButton).performClick();
		// A wrong key is reported with the key and the user name in the message, and no key is
		// stored.
		assertEquals(reg.getString(R.string.registerWrong, "12345", "Ann"), App.message());
		assertEquals("", Prefs.getRegKey(reg));
		// Each licence check raises the stored nag count by one, and only the fifth check shows
		// the regnag message.
		for (int i = 1; i <= 5; i++) {
			Register.showNag(list, Register.createLicenseChecker(list));
			App.idle();
			assertEquals(i, Prefs.getRegNag(list));
			assertEquals(i == 5, App.message().equals(list.getString(R.string.regnag)));
		}
	}
}
