/*
 * Shows the settings screen built from R.xml.prefs and keeps each list setting's summary showing
 * its chosen entry. The setbackup checkbox drives backups: checking it on Lollipop and later opens
 * the system create-document picker, and onActivityResult stores the chosen URI, shows its file
 * name and runs a SecretDB backup; on older versions the backup runs at once, and unchecking
 * removes the stored URI. Between onResume and onStop it receives screen-off broadcasts, the
 * change listener stays registered until onDestroy, and every key or touch event resets the
 * AutoCloseManager timeout.
 */
package com.zenrolia.secret;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenrolia.secret.data.SecretDB;

import java.io.File;

/**
 * The preferences screen
 */
public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receiver for ACTION_SCREEN_OFF, registered in onResume and unregistered in onStop, so these
     * two calls must stay paired.
     */
    private PoweroffReceiver poweroff;
    private static final String SETBACKUP = "setbackup";
    /**
     * Request code for the create-document picker; onActivityResult acts only on results carrying
     * it.
     */
    private static int SET_BACKUP_FILE_REQUEST = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        poweroff = new PoweroffReceiver();
        addPreferencesFromResource(R.xml.prefs);
        // Only direct children of the preference screen are visited, and each must have a non-null
        // key because getKey().equals is called on it.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof ListPreference) {
                ListPreference lp = (ListPreference) p;
                // Shows the selected entry text as the summary so the screen opens with current
                // values before any change event fires.
                p.setSummary(lp.getEntry());
            }
            // The setbackup preference must be a CheckBoxPreference for this cast; when checked,
            // the summary shows the backup file name from getFileName.
            if (p.getKey().equals(SETBACKUP)) {
                boolean b = ((CheckBoxPreference) p).isChecked();
                if (b) {
                    p.setSummary(getFileName(Prefs.getBackupUri(this)));
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Preference pref = findPreference(key);
        // Refreshes a list setting's summary after its value changes, matching what onCreate does
        // at startup.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
        if (key.equals(SETBACKUP)) {
            CheckBoxPreference cp = (CheckBoxPreference) pref;
            if (cp.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The picker result arrives in onActivityResult, which stores the URI, runs
                    // the backup and sets the checkbox to match.
                    selectBackupUri();
                } else {
                    // With no stored URI getFileName falls back to secret.dat in external storage,
                    // so that path is shown; the backup then runs synchronously.
                    pref.setSummary(getFileName(Prefs.getBackupUri(this)));
                    SecretDB db = new SecretDB(this);
                    db.open();
                    db.backup();
                    db.close();
                }
            } else {
                // Unchecking forgets the backup location and clears the summary; this also runs
                // when onActivityResult unchecks the box after the picker is cancelled.
                Prefs.deleteBackupUri(this);
                pref.setSummary("");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(poweroff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // The listener is added here but removed only in onDestroy, so changes made while paused
        // or stopped, such as the checkbox update in onActivityResult, still reach
        // onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(poweroff);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /*
     * Reset timeout if any key on the keyboard is pressed
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AutoCloseManager.resetTimeout();
        return super.dispatchKeyEvent(event);
    }

    /*
     * User is still active inside this activity so reset the timeout
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        AutoCloseManager.resetTimeout();
        return super.dispatchTouchEvent(me);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean selectBackupUri() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Suggests secret.dat as the file name; the user may change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "secret.dat");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, SET_BACKUP_FILE_REQUEST);
        // Always returns true; the outcome is only known in onActivityResult.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == SET_BACKUP_FILE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The URI of the file is in the Intent
                Uri uri = resultData.getData();
                Log.i(getClass().getSimpleName(), "Uri " + uri);
                // A persistable grant keeps read and write access to the chosen document across
                // app restarts, not just for this activity's lifetime.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Prefs.setBackupUri(this, uri);
                PreferenceScreen ps = getPreferenceScreen();
                Preference pref = ps.findPreference(SETBACKUP);
                pref.setSummary(getFileName(uri));

                SecretDB db = new SecretDB(this);
                db.open();
                db.backup();
                db.close();

            }
            CheckBoxPreference cp = (CheckBoxPreference) getPreferenceScreen()
                    .findPreference(SETBACKUP);
            // Runs for any result: after OK the stored URI leaves the box checked; after a cancel
            // with no stored URI the box is unchecked, which fires onSharedPreferenceChanged to
            // clear the summary.
            cp.setChecked(Prefs.getBackupUri(this) != null);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Returns a display name for the backup target: for null, the secret.dat path in external
     * storage, or "" when that directory is missing or not writable; for content URIs, the
     * provider's DISPLAY_NAME; otherwise, or if the query yields nothing, the last path segment.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri == null) {
            File f = Environment.getExternalStorageDirectory();
            if (!f.exists() || !f.canWrite()) {
                return "";
            }
            String backupfile = f.getAbsolutePath() + "/secret.dat";
            File bf = new File(backupfile);
            return bf.getAbsolutePath();
        }
        if (uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                // Query failures are only logged, so the name falls back to the path-based one
                // below.
                Log.e(getClass().getSimpleName(), "Cannot open " + uri, e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            // For example a path /docs/backup/secret.dat gives secret.dat, while a path with no
            // slash is returned whole.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
}
