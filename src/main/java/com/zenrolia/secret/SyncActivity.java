/*
 * Syncs the local record database with a server given as host:port. The sync button checks the
 * address, stores it in preferences and in their history, disables itself and runs SyncTask off
 * the main thread. That task first posts a handshake whose JSON reply must carry a fixed pin, then
 * posts the local records as JSON and merges the server's reply into the database before backing
 * it up. The syncing and destroyed flags decide whether onDestroy or the task's completion closes
 * the database, so a sync that outlives the screen can still finish its writes.
 */
package com.zenrolia.secret;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.util.MessageDialog;
import com.zenrolia.util.Register;
import com.zenrolia.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SyncActivity extends AutoCloseActivity {

	private static final int CLEAR_HISTORY_ID = 1;
	private static final String TAG = "Secret.Sync";
	private static final int TIMEOUT = 5000;
	private EditText hostportField;
	private SecretDB secretdb;
	// A sync that is still running when the screen is destroyed closes the database itself.
	private boolean syncing=false;
	/**
	 * Set in onDestroy; tells onPostExecute to skip all dialogs and close the database itself.
	 */
	private boolean destroyed=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sync);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		secretdb = new SecretDB(this);
		secretdb.open();
		
		hostportField = findViewById(R.id.hostport);
		hostportField.setText(Prefs.getHostPort(this));

        final Button histButton = findViewById(R.id.historyButton);
        // A plain click also opens the history context menu, not only a long press.
        registerForContextMenu(histButton);
        
        histButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openContextMenu(view);
			}
		});
        
        final Button syncButton = findViewById(R.id.syncbutton);
        syncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final String hostport=hostportField.getText().toString().trim();
				// A value without ':', such as a bare host name, is rejected before anything is
				// stored.
				if(hostport.length()==0 || hostport.indexOf(":")<0) {
					MessageDialog.show(SyncActivity.this, R.string.EnterHostPort);
				} else {
					Prefs.setHostPort(SyncActivity.this, hostport);
					Prefs.addHostPortToHistory(SyncActivity.this, hostport);
					// The button stays disabled until onPostExecute enables it again, so only one
					// SyncTask runs at a time from this screen.
					view.setEnabled(false);
					syncing=true;
                	new SyncTask().execute(hostport);
				}
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.HostPortHistory);

		// Empty history entries are skipped; each other entry becomes a menu item with id 0,
		// titled with the host:port.
		for(final String h : Prefs.getHostPortHistory(this)) {
			if(h.length()!=0) {
				menu.add(h);
			}
		}
		// Its own id tells the clear item apart from the history entries in onContextItemSelected.
		menu.add(0, CLEAR_HISTORY_ID, 0, R.string.ClearHostPortHistory);

	}

	@Override
	protected void onResume() {
		super.onResume();
		final WifiManager wm=(WifiManager) getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager counts as WiFi being off, which shows the warning.
		final boolean isWiFiOn=wm!=null && wm.isWifiEnabled();
		findViewById(R.id.WiFiDeactivated).setVisibility(isWiFiOn?View.GONE:View.VISIBLE);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if(item.getItemId()==CLEAR_HISTORY_ID) {
			Prefs.clearHostPortHistory(this);
		} else {
			// Any other item is a history entry, and its title is the host:port to fill in.
			hostportField.setText(item.getTitle());
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		destroyed=true;
		// While a sync runs, the database is left open for SyncTask, which closes it in
		// onPostExecute.
		if(!syncing) secretdb.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private class SyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set by syncData on success or by the catch block on failure, and read on the main thread
		 * in onPostExecute.
		 */
		private String msg;
		@Override
		protected Boolean doInBackground(String... params) {
			final String hostport = params[0];
			final String URI="http://"+hostport+"/";
			try {
				Log.v(TAG, "Sync to "+URI);
				sendHandshake(URI);
				Log.v(TAG, "Handshake OK");
				syncData(URI);
			} catch (Exception e) {
				Log.e(TAG, "error syncing with "+URI, e);
				// An exception from either step ends the task with false, and the message quotes
				// the host and the error text.
				msg = getString(R.string.SyncError, params[0], e.getLocalizedMessage());
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			findViewById(R.id.syncbutton).setEnabled(true);
			syncing=false;
			if(destroyed) {
				// Left while syncing: no screen to show the result on; only the database is closed.
				secretdb.close();
				return;
			}
			if(result) {
				MessageDialog.show(SyncActivity.this,msg);
			} else {
				final AlertDialog.Builder b=new AlertDialog.Builder(SyncActivity.this);
				b.setMessage(msg).setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.Help, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Open help page
						String url="http://"+getString(R.string.www)+"/secret/android#sync";
						Log.v("Secret", "Opening "+url);
						final Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}

				}).show();
			}
			super.onPostExecute(result);
		}

		/**
		 * Sends a handshake and checks that the server answers with the expected pin.
		 */
		private void sendHandshake(final String uri) throws Exception {
			// The handshake body is "Secret! Android " followed by the app's version name.
			final String handshake = "Secret! Android "+getPackageManager().getPackageInfo("com.zenrolia.secret", PackageManager.GET_META_DATA).versionName;
			BasicHttpContext httpContext=new BasicHttpContext();
			BasicHttpParams params = new BasicHttpParams();
			// Both connecting and waiting for data time out after 5000 ms.
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpClient httpclient=new DefaultHttpClient(params);
			HttpPost httpPost = new HttpPost(uri);
			HttpEntity httpEntity=new StringEntity(handshake);
			httpPost.setEntity(httpEntity);
			final HttpResponse response = httpclient.execute(httpPost,httpContext);
			Log.v(TAG, "handshake "+response.getStatusLine().getStatusCode());

			final String entity = EntityUtils.toString(response.getEntity());
			// A body that does not start with '{' is rejected before JSON parsing, and the body is
			// quoted in the error.
			if(!entity.startsWith("{")) {
				throw new Exception("Invalid server response "+entity);
			}
			final JSONObject result=new JSONObject(entity);
			// The reply must have a pin field equal to this fixed value; otherwise the sync stops
			// before any records are sent.
			if(!result.has("pin") || !result.getString("pin").equals("4372165")) {
				throw new Exception("Invalid server response "+entity);
			}
		}

		private void syncData(final String uri) throws Exception {
			// Sends the local records as JSON with delta sync enabled and
			// merges the records returned by the server into the database.
			
			final JSONObject jsonOut = secretdb.toJSON();
			// The delta-sync flag and the highest local record id go along with the full record
			// export.
			jsonOut.put("deltasync", true);
			jsonOut.put("maxRecordId", secretdb.getMaxRecordID());
			jsonOut.put("deviceName", Register.getDeviceName(SyncActivity.this));
			String userName = Register.getAccountName(SyncActivity.this);
			// Same fallback as registration: the saved user name is used when there is no account
			// name.
			if(userName.length()==0) {
				userName = Prefs.getUserName(SyncActivity.this);
			}
			jsonOut.put("userName", userName);
			final String jsonStr = jsonOut.toString();
			
			BasicHttpContext httpContext=new BasicHttpContext();
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpClient httpclient=new DefaultHttpClient(params);
			HttpPost httpPost = new HttpPost(uri);
			// StringEntity encodes text as ISO-8859-1 by default, so characters outside Latin-1
			// are escaped first.
			HttpEntity httpEntity=new StringEntity(Util.escapeNonLatin1(jsonStr));
			httpPost.setEntity(httpEntity);
			final HttpResponse response = httpclient.execute(httpPost,httpContext);
			final int status= response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			Log.v(TAG, "syncData "+status);

			final String json = EntityUtils.toString(entity);
			final JSONObject result=new JSONObject(json);
			// The reply is merged whatever the HTTP status was, and the number of updated records
			// becomes the success message.
			final int count = secretdb.updateFromJSON(result);
			msg = getString(R.string.UpdatedRecords, count);
			// The backup is made only after a merge that did not throw.
			secretdb.backup();
		}
	}

}
