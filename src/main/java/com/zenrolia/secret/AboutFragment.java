/*
 * Shows the about screen as a dialog fragment. onCreateView builds the toolbar with a send-log
 * menu action, the version line and a support line that opens a mail draft. onResume refreshes the
 * registration line each time the fragment resumes. The static appVersion helper builds the text
 * for the version line, the mail subject and the log header. sendLogs dumps the logcat buffer to a
 * temporary file in the external cache and offers it through a share chooser.
 */
package com.zenrolia.secret;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrolia.util.Register;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutFragment extends DialogFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.about_fragment, container, false);

		TextView versioninfo = view.findViewById(R.id.versioninfo);

		Toolbar toolbar = view.findViewById(R.id.aboutToolbar);
		toolbar.setTitle(R.string.AboutSecret);
		// The beta title replaces the string resource set just above.
		if(PasswordActivity.BETA)
			toolbar.setTitle("Secret! Beta");
		// Returns true for every menu click, including ids other than sendLog.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.sendLog)
				{
					sendLogs();
				}
				return true;
			}
		});
		toolbar.inflateMenu(R.menu.about);

		// Final so the anonymous ClickableSpan below can read it when the link is tapped.
		final String appVersion = appVersion(getActivity());
		versioninfo.setText(appVersion);

		TextView supportView = view.findViewById(R.id.supportView);
		// Without LinkMovementMethod the TextView would not route taps to the ClickableSpan set
		// below.
		supportView.setMovementMethod(LinkMovementMethod.getInstance());
		ClickableSpan emailClick = new ClickableSpan()
		{
			@Override
			public void onClick(View view)
			{
				// open an e-mail to support with the app version and device as subject
				String uri = "mailto:support@secret-app.example?subject=" + appVersion + " Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
				Log.v("About", "clicked link " + uri);
				// ACTION_VIEW on a mailto Uri lets the system choose a mail app. The subject reads
				// like the app name and version, then " Android ", the OS release and the device
				// model in parentheses.
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		};
		// The span covers the whole support text, so a tap anywhere on it opens the mail draft.
		SpannableString content = new SpannableString(supportView.getText());
		content.setSpan(emailClick, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		supportView.setText(content);

		final WebView webView = view.findViewById(R.id.rateView);
		// The rate WebView is hidden and nothing is loaded into it here.
		webView.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Returns the app name plus versionName, with " Beta" appended when PasswordActivity.BETA is
	 * set. If the package lookup fails it returns a fixed fallback name, so callers always get a
	 * non-null string.
	 */
	public static String appVersion(Context context)
	{
		String appVersion;
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_META_DATA);
			appVersion = packageInfo.versionName;
			if(PasswordActivity.BETA)
			{
				appVersion = context.getString(R.string.app_name) + " " + appVersion + " Beta";
			} else
			{
				appVersion = context.getString(R.string.app_name) + " " + appVersion;
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e("About", "ERROR", e);
			appVersion = "Secret!";
		}

		return appVersion;
	}

	private void sendLogs()
	{
		try
		{
			// The -d flag makes logcat dump the current buffer and exit, which lets the read loop
			// reach end of stream. The -v threadtime flag adds timestamps and thread ids to each
			// line.
			Process proc = Runtime.getRuntime().exec("logcat -d -v threadtime");
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			String line;
			StringBuilder log = new StringBuilder();

			// Collects the whole dump in memory before any file is written and restores the
			// newline that readLine strips.
			while((line = reader.readLine()) != null)
			{
				log.append(line).append("\n");
			}
			reader.close();
			proc.destroy();
			// createTempFile puts a unique part between the prefix and the .txt suffix, so
			// repeated sends write separate files.
			File tmp = File.createTempFile("secret-log", ".txt", getContext().getExternalCacheDir());
			FileWriter writer = new FileWriter(tmp);
			String appVersion = appVersion(getContext()) + " Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
			// The file's first line names the app version, OS release and device model, followed
			// by the raw log.
			writer.write(appVersion + "\n");
			writer.write(log.toString());
			writer.close();
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Secret-Logs.txt");
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
         Uri contentUri = FileProvider.getUriForFile(getContext(), getActivity().getApplicationContext().getPackageName() + ".provider", tmp);
         emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
       }
       else
       {
         // Older releases take a plain file Uri.
         emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp));
       }
			// The chooser makes the user pick the receiving app on each send.
			startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.SendLogs)), 1);
		} catch (IOException e)
		{
			// Any IOException from running logcat or writing the file is only logged, and no
			// chooser appears.
			Log.e(getClass().getSimpleName(), "Cannot send logs", e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// getView() returns the view built in onCreateView, which exists by the time the fragment
		// resumes.
		TextView registeredTo = (TextView) getView().findViewById(R.id.RegisteredTo);
		// Unlike AboutActivity, the noNag flag also hides the line here.
		if(Register.isPreActivated() || PasswordActivity.BETA || Register.noNag)
		{
			registeredTo.setVisibility(View.GONE);
		}
		else if(Register.isRegistered(getActivity()))
		{
			String registeredTo_name = Register.getAccountName(getActivity());
			// An empty account name falls back to the user name stored in Prefs.
			String text = getString(R.string.RegisteredTo, registeredTo_name.length() == 0 ? Prefs.getUserName(getActivity()) : registeredTo_name);
			registeredTo.setText(text);
		}
		else
		{
			registeredTo.setText(R.string.NotRegistered);
			SpannableString content = new SpannableString(registeredTo.getText());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			registeredTo.setText(content);

			registeredTo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent intent = new Intent(getActivity(), RegisterActivity.class);
					startActivity(intent);
				}
			});
		}
	}

}
