/*
 * Gates the record list behind a master password kept in SecretDB, which is opened in onCreate and
 * closed in onDestroy. While the database reports the initial state, a confirmation field is
 * shown, and a matching pair is stored as the password together with a default record. After that,
 * input is checked with isPasswordOK, and failures are counted in Prefs. Once a limit is passed,
 * deleteRecords is called. A successful entry goes through openList, which starts
 * RecordListActivity with the password as an extra. An optional on-screen digit pad and an
 * open-as-you-type mode are driven by Prefs.
 */
package com.zenrolia.secret;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.util.MessageDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Password entry screen; opens the record list once the password is accepted.
 */
public class PasswordActivity extends AppCompatActivity {
	private static final String EMPTY = "";
	private EditText passwordField;
	private EditText confirmField;
	private static final int ABOUT_ID = Menu.FIRST;
	private static final int SYNC_ID = Menu.FIRST + 1;
	private static final int NUMKEYBOARD_ID = Menu.FIRST + 2;
	/**
	 * When set, onCreate shows an expiry dialog once a fixed cutoff year is passed. The dialog
	 * cannot be cancelled, and its OK button finishes the activity.
	 */
	public static boolean BETA = false;

	private SecretDB secretdb;
	/**
	 * Kept as a field so onResume can detach the earlier watcher before adding a new one.
	 */
	private TextWatcher openCompleteWatcher;

	/**
	 * Initialize the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BETA) {
			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(today);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH); // January = 0
			if (year > 2019) {
				new AlertDialog.Builder(this).setMessage("This beta version has expired. Please visit www.vendor.example for a newer version.")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).setCancelable(false).show();
			}
		}

		secretdb = new SecretDB(this);
		secretdb.open();

		setContentView(R.layout.main);
		passwordField = findViewById(R.id.passwordField);
		confirmField = findViewById(R.id.confirmField);

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Enter submits only once a password exists. During first setup it returns false,
				// which leaves the editor's default action to the system.
				if (!secretdb.isInitial()) {
					onPasswordEntered();
					return true;
				} else
					return false;
			}
		});

		Button ok = findViewById(R.id.okButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onPasswordEntered();
			}
		});
		
		// number keyboard
		View.OnClickListener listenerNum = new View.OnClickListener() {
			public void onClick(View view) {
				EditText edit = passwordField;
				// Digit and delete buttons act on the confirmation field when it has focus, and on
				// the password field otherwise.
				if(confirmField.hasFocus()) 
					edit = confirmField;
				int start = edit.getSelectionStart();
				int end = edit.getSelectionEnd();
				// Replaces the current selection with the button's label. With no selection, start
				// equals end, so the digit is inserted at the cursor.
				edit.getText().replace(start,end,((Button)view).getText());
			}
		};
		
		View numKeys = findViewById(R.id.NumButtonTable);
		for(int i=0;i<=9;i++) {
			// Each of the ten digit buttons is found by its tag "0" to "9" inside the pad, and all
			// of them share one listener.
			Button nb = numKeys.findViewWithTag(String.valueOf(i));
			nb.setOnClickListener(listenerNum);
		}
		
		Button clear = findViewById(R.id.ButtonDel);
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText edit = passwordField;
				if(confirmField.hasFocus()) 
					edit = confirmField;
				int start = edit.getSelectionStart();
				int end = edit.getSelectionEnd();
				// A selection is deleted as a whole. Otherwise the character before the cursor is
				// removed, so "1234" with the cursor at 4 becomes "123"; at position 0 nothing
				// happens.
				if(end>start) {
					edit.getText().replace(start,end,EMPTY);
				} else if(start>0) {
					edit.getText().replace(start-1,start,EMPTY);					
				}					
			}
		});	
		
		ok = findViewById(R.id.ButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onPasswordEntered();
			}
		});
		
		toggleNumKeyboard(Prefs.getNumKeyboard(this));  // from previous run

	}

	/**
	 * The pad and the standalone okButton are never visible together, since the pad has its own OK
	 * button. When the pad is shown, the soft keyboard is hidden and the window asks to keep it
	 * hidden.
	 */
	private void toggleNumKeyboard(boolean visible) {
		findViewById(R.id.NumButtonTable).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.okButton).setVisibility(!visible?View.VISIBLE:View.GONE);
		if(visible) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
		} else
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Make sure that password and confirmField fields are empty, if activity is backrounded.
	 */
	@Override
	protected void onPause() {
		Log.v(getClass().getSimpleName(), "password onpause");
		// Emptying both fields here means no typed password stays on screen once the activity
		// leaves the foreground.
		passwordField.setText(EMPTY);
		confirmField.setText(EMPTY);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Show the confirmField field only if the user has no password.
	 */
	@Override
	protected void onResume() {
		Log.v(getClass().getSimpleName(), "password onresume");
		super.onResume();
		// The confirmation field and its label appear only while no password has been set,
		// together with the first-start message.
		if (!secretdb.isInitial()) {
			confirmField.setVisibility(View.GONE);
			findViewById(R.id.confirmTextView).setVisibility(View.GONE);
		} else {
			confirmField.setVisibility(View.VISIBLE);
			findViewById(R.id.confirmTextView).setVisibility(View.VISIBLE);
			MessageDialog.show(this, R.string.FirstStart);
		}
		// show keyboard
		Handler h = new Handler();
		// Focus and the soft keyboard are requested 100 ms later through a Handler, not directly
		// in onResume.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				passwordField.requestFocusFromTouch();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordField, 0);

			}
		}, 100);

		// check password field content if setting open complete is on; the watcher of an earlier
		// resume goes first, so there is one at most
		passwordField.removeTextChangedListener(openCompleteWatcher);
		// With open complete on, every edit checks the whole field against the database and opens
		// the list as soon as it matches, without OK. This path never raises the wrong-password
		// count; openList only resets it.
		if (Prefs.getOpenComplete(this)) {
			openCompleteWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					Log.v("Secret.PasswordActivity", "Password field text changed");
					String password = passwordField.getText().toString();
					if (secretdb.isPasswordOK(password)) {
						openList(passwordField, confirmField, password);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			};
			passwordField.addTextChangedListener(openCompleteWatcher);
		}
	}

	/**
	 * Empty input only shows an alert. In setup mode a mismatch clears both fields and returns
	 * before openList is reached.
	 */
	private void onPasswordEntered() {
		String password = passwordField.getText().toString();

		if (password.length() == 0) {
			MessageDialog.show(this, R.string.AlertEnterPassword);
		} else {
			if (secretdb.isInitial()) {
				String passwordConfirm = confirmField.getText().toString();
				if (passwordConfirm.equals(password)) {
					secretdb.addPassword(password);
					secretdb.createDefaultRecord(getString(R.string.DefaultRecord));
				} else {
					MessageDialog.show(this, R.string.AlertPasswordsDontMatch);
					passwordField.setText(EMPTY);
					confirmField.setText(EMPTY);
					passwordField.requestFocus();
					return;
				}
			} else {
				if (!secretdb.isPasswordOK(password)) {
					Prefs.incrementWrongPasswordCount(this);
					// A maxCount of 0 turns wiping off. Otherwise the count is compared after the
					// increment, so with a limit of 3 the fourth wrong entry since the last
					// success triggers deleteRecords. Earlier wrong entries only show an alert and
					// clear the field.
					int maxCount = Prefs.getMaxInvalidPasswordCount(PasswordActivity.this);
					Log.v("Secret", "wrong password: count " + Prefs.getWrongPasswordCount(this) + " max " + maxCount);
					if (maxCount!=0 && Prefs.getWrongPasswordCount(this) > maxCount) {
						// The dialog cannot be cancelled, and the method returns right after it,
						// so the list is never opened on this path.
						secretdb.deleteRecords(null);
						// show dialog
						new AlertDialog.Builder(this).setMessage(R.string.MaxPasswordWrong)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int i) {
										finish();
									}

								}).setCancelable(false).show();
						return;
					} else {
						MessageDialog.show(this, R.string.PasswordWrong);
						passwordField.setText(EMPTY);
						return;
					}
				}
			}

			openList(passwordField, confirmField, password);

		}
	}

	private void openList(TextView passwordField, TextView confirmField, String password) {
		// A successful unlock is the only place where the wrong-password count is reset.
		Prefs.resetWrongPasswordCount(this);
		Intent i = new Intent(this, RecordListActivity.class);
		i.putExtra(RecordListActivity.PASSWORD, password);
		startActivity(i);
		// clear password and hide confirmField in case the user comes back here
		TextKeyListener.clear(passwordField.getEditableText());
		confirmField.setText(EMPTY);
		confirmField.setVisibility(View.GONE);
		findViewById(R.id.confirmTextView).setVisibility(View.GONE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Closes the database handle opened in onCreate.
		secretdb.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, SYNC_ID, 0, R.string.sync).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, NUMKEYBOARD_ID, 0, R.string.numkeyboard);
		menu.add(0, ABOUT_ID, 0, R.string.About).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SYNC_ID:
			Intent i = new Intent(this, SyncActivity.class);
			startActivity(i);
			return true;
		case ABOUT_ID:
			AboutFragment about=new AboutFragment();
			about.show(getSupportFragmentManager(),"dialog");
			return true;
		case NUMKEYBOARD_ID:
			// Flips the pad based on its current visibility and saves the new state, which
			// onCreate applies on the next launch.
			toggleNumKeyboard(findViewById(R.id.NumButtonTable).getVisibility()==View.GONE);
			Prefs.setNumKeyboard(this, findViewById(R.id.NumButtonTable).getVisibility()==View.VISIBLE);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
