/*
 * An AlertDialog builder that asks for a new password twice. On OK it passes the password to the
 * caller's PasswordChanger only when it is non-empty and both fields match. If a check fails, it
 * shows a fresh copy of itself with the same message and callback, with the error message on top.
 * The user can retry this way until the input is valid or the dialog is dismissed.
 */
package com.zenrolia.secret;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrolia.util.MessageDialog;

public class ChangePasswordDialog extends AlertDialog.Builder
{
	public interface PasswordChanger
	{
		/**
		 * Called once with the accepted password, and the dialog itself stores nothing.
		 */
		void changePassword(String password);
	}

	public ChangePasswordDialog(final Activity act, final String message, final PasswordChanger pwdchanger)
	{
		super(act);

		LayoutInflater inflater = act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.changepassword,
				act.findViewById(R.id.layout_root));

		TextView reason =  layout.findViewById(R.id.changepasswordfor);
		reason.setText(message);

		final TextView passwordfield =  layout
				.findViewById(R.id.passwordField);
		final TextView confirmpasswordfield =  layout
				.findViewById(R.id.confirmField);

		this.setView(layout);

		this.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						final String password = passwordfield.getText().toString();
						if(password.length() == 0)
						{
							// The OK button has already closed this dialog, so a new one is built
							// and shown. The typed text is not carried over.
							new ChangePasswordDialog(act, message, pwdchanger).show();
							MessageDialog.show(act, R.string.AlertEnterPassword);
						}
						else if(!password.equals(confirmpasswordfield.getText()
								.toString()))
						{
							new ChangePasswordDialog(act, message, pwdchanger).show();
							MessageDialog.show(act, R.string.AlertPasswordsDontMatch);
						}
						else
						{
							// Reached only when the password is non-empty and matches the
							// confirmation field.
							pwdchanger.changePassword(password);
						}
					}
				});
	}

}
