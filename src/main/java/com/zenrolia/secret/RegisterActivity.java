/*
 * Shows the registration form. The user field is filled with the account name and made read-only
 * when one exists; otherwise it falls back to the saved user name and stays editable. Pressing OK
 * first saves a typed user name, but only when there is no account name, and then checks the key.
 * A valid key is stored and the screen closes; an invalid one shows a message that quotes both the
 * key and the user.
 */
package com.zenrolia.secret;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrolia.util.MessageDialog;
import com.zenrolia.util.Register;

/**
 * Asks for a registration key and checks it against the user or account name.
 */
public class RegisterActivity extends AutoCloseActivity { 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		final TextView user = findViewById(R.id.user);

		user.setText(Register.getAccountName(this));
		
		if(user.getText().length() != 0) {
			user.setKeyListener(null);
		} else {
			user.setText(Prefs.getUserName(this));
		}
		final TextView keyField = findViewById(R.id.key);
		
		// The key field takes focus only when a user name is already present, so an empty form
		// starts on the user field.
		if(user.getText().length() != 0) {
			keyField.requestFocus();
		}

		final Button button = findViewById(R.id.okButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final String key = keyField.getText().toString();
				if(Register.getAccountName(RegisterActivity.this).length() == 0) {
					Prefs.setUserName(RegisterActivity.this,user.getText().toString());
				}
				if(Register.isKeyValid(key, RegisterActivity.this)) {
					Prefs.setRegKey(RegisterActivity.this, key);
					MessageDialog.show(RegisterActivity.this, R.string.registerThanks);
					RegisterActivity.this.finish();
				} else {
					MessageDialog.show(RegisterActivity.this, RegisterActivity.this.getString(R.string.registerWrong, key, user.getText()));
				}

			}
		});
	}

	
}
