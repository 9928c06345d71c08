/*
 * Builds the about screen. onCreate fills the version line once from the package manager. onResume
 * recomputes the registration line each time the screen comes back to the foreground, so the line
 * changes after a return from RegisterActivity.
 */
package com.zenrolia.secret;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrolia.util.Register;

/**
 * Shows the app version and the registration state. It closes with the other screens through
 * AutoCloseActivity.
 */
public class AboutActivity extends AutoCloseActivity
{
    private static final String TAG = "Secret.AboutActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		setTitle(R.string.AboutSecret);
		TextView versioninfo = findViewById(R.id.versioninfo);
		
		try
		{
			// Looks up the app's own package by its build-time id. The catch only logs
			// NameNotFoundException, which leaves versioninfo unchanged.
			PackageInfo packageinfo = getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_META_DATA);
			// For versionName 2.3.2 with BETA set, the line reads the app name followed by " 2.3.2
			// Beta".
			versioninfo.setText(getString(R.string.app_name) + " " + packageinfo.versionName + (PasswordActivity.BETA?" Beta":""));	
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "ERROR", e);
		}
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();

		TextView registeredTo = findViewById(R.id.RegisteredTo);
		// Pre-activated installs and beta builds hide the line entirely and skip both registration
		// checks below.
		if(Register.isPreActivated() || PasswordActivity.BETA)
		{
			registeredTo.setVisibility(View.GONE);
		}
		else if(Register.isRegistered(this))
		{
			String registeredTo_name = Register.getAccountName(this);
			// An empty account name falls back to the user name stored in Prefs.
			String text = getString(R.string.RegisteredTo, registeredTo_name.length()==0?Prefs.getUserName(this):registeredTo_name);
			registeredTo.setText(text);
		}
		else
		{
			registeredTo.setText(R.string.NotRegistered);
			// The UnderlineSpan covers the resolved string's full length so the line looks like a
			// link, and the listener below makes it act as one.
			SpannableString content = new SpannableString(registeredTo.getText());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			registeredTo.setText(content);
			
			registeredTo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent intent = new Intent(AboutActivity.this, RegisterActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	
}
