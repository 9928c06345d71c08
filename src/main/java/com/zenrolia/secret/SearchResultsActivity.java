/*
 * Lists the records that match a search string, using passwords from the starting intent or from
 * saved state, which are added to the database helper. Each result becomes a map row for a
 * SimpleAdapter, holding spannable display text, the record id and, when present, a highlight
 * range; a view binder draws the spannable. Tapping a row opens the detail screen with a password
 * that fits the record, or asks for one first. New search intents refill the same list in place,
 * and the auto-close manager is told about creation, stop, destroy and every key or touch event.
 */
package com.zenrolia.secret;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretDB.SearchResult;
import com.zenrolia.secret.data.SecretRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultsActivity extends AutoCloseListActivity {

	private static final String TAG = "Secret.SearchResults";

	private static final int ACTIVITY_EDIT=1;
	private static final int MENU_SEARCH=2;

	public static final String SEARCHSTR = "searchstr";
	public static final String CATEGORY = "category";
	public static final String PASSWORDS = "password";

	/**
	 * Registered in onResume for screen-off broadcasts and unregistered in onStop, so it is only
	 * active between those calls.
	 */
	private final PoweroffReceiver poweroff = new PoweroffReceiver();
	/**
	 * Backing list shared with listadapter; fillSearchResults clears and refills it, then notifies
	 * the adapter.
	 */
	private final ArrayList<Map<String, Object>> listitems = new ArrayList<Map<String, Object>>();
	private SimpleAdapter listadapter;
	private SecretDB secretdb;
	private String category=null;
	private String searchstr=null;
	private static final String ID = "id";
	private static final String TEXT = "text";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AutoCloseManager.addActivity(this);
		this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		String password=null;
		// Saved state is read before the intent extras, so a recreated screen keeps the latest
		// search set by onNewIntent rather than the one it was started with.
		if(savedInstanceState!=null) {
			password=savedInstanceState.getString(PASSWORDS);
			searchstr=savedInstanceState.getString(SEARCHSTR);
		}

		if(password==null) {
			password=getIntent().getExtras().getString(PASSWORDS);
		}
		if(searchstr==null) {
			searchstr=getIntent().getExtras().getString(SEARCHSTR);
		}

		secretdb=new SecretDB(this);
		secretdb.open();
		// add the given passwords
		secretdb.addPasswords(password);
		configureView();
		// The row layout comes from preferences, and only the TEXT entry of each row map is bound,
		// to R.id.text1.
		listadapter=new SimpleAdapter(this, listitems, Prefs.getSearchResRowResource(this),
				new String[]{TEXT}, new int[]{R.id.text1});
		listadapter.setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepr) {
				// Returning false for any other view leaves it to SimpleAdapter's default binding.
				if(view.getId()==R.id.text1) {
					Spannable sp=(Spannable)data;
					((TextView)view).setText(sp, BufferType.SPANNABLE);
					return true;
				}
				return false;
			}
		});
		setListAdapter(listadapter);
	}

	private void configureView() {
		setContentView(R.layout.list);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG,"configuration/orientation changed");
		// The list layout is set again for the new configuration and the results are refilled into
		// it.
		configureView();
		fillSearchResults(this.searchstr);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(poweroff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		// The category is read again on every resume, so a change made on another screen applies
		// to the next fill.
		category=Prefs.getCategory(this);
		fillSearchResults(searchstr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_SEARCH,0,R.string.Search).setIcon(android.R.drawable.ic_search_category_default).setAlphabeticShortcut('s');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			return onSearchRequested();
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fills the search results list. If the category is set,
	 * first search within the category, if no match, search also
	 * outside the category
	 */
	private void fillSearchResults(String searchstring) {
		this.setTitle(getString(R.string.Search)+" "+searchstr);
		listitems.clear();
		// With category "Bank" and no match in it, the result list is empty, so a second search
		// without any category runs.
		List<SearchResult> result=secretdb.search(searchstring, category);
		// if no results and category set, search outside category
		if(result.size()==0 && category!=null) {
			result=secretdb.search(searchstring, null);
		}
		for(final SearchResult res: result) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(TEXT, res.displaytext);
			map.put(ID, res.id);
			// A sellength of 0 means no highlight; the keys are then left out, and the detail
			// screen gets no range extras.
			if(res.sellength!=0) {
				map.put("selstart", res.selstart);
				map.put("sellength", res.sellength);
			}
			listitems.add(map);
		}
		listadapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		// SimpleAdapter reports each row's position as its id, so the id can be used to fetch the
		// row map.
		final Map<String, Object> rowItemMap = getRowItemMap(id);
		final int rowId = (Integer)rowItemMap.get(ID);
		final SecretRecord rec=secretdb.getRecord(rowId);
		// Null means none of the known passwords opens this record.
		final String pw=secretdb.findPasswordForRecord(rec);
		if(pw==null) {
			// password needed
			final AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.PasswordNeededTitle);
			builder.setMessage(R.string.PasswordNeeded);
			final EditText pwdinput=new EditText(this);
			pwdinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pwdinput.setTransformationMethod(new PasswordTransformationMethod());
			builder.setView(pwdinput);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String pw=pwdinput.getText().toString();
					if(secretdb.isPasswordOK(pw)) {
						// add password to db
						secretdb.addPassword(pw);
					}
					// The whole click is handled again with the same arguments, whether or not the
					// password was accepted, so the lookup repeats with the possibly extended
					// password set.
					onListItemClick(l, v, position, id);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {
			final Intent i=new Intent(this, DetailActivity.class);
			i.putExtra(ID, rowId);
			// The found password goes with the record id, so the detail screen can open the record
			// without asking again.
			i.putExtra(PASSWORDS, pw);
			if(rowItemMap.containsKey("selstart")) {
				i.putExtra("selstart", (Integer)rowItemMap.get("selstart"));
			}
			if(rowItemMap.containsKey("sellength")) {
				i.putExtra("sellength", (Integer)rowItemMap.get("sellength"));			
			}
			startActivityForResult(i, ACTIVITY_EDIT);

		}
	}

	private Map<String,Object> getRowItemMap(long position) {
		@SuppressWarnings("unchecked")
		final 
		Map<String,Object> row=(Map<String, Object>)getListView().getItemAtPosition((int)position);
		return row;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			// A new search replaces searchstr, which is also what onSaveInstanceState stores.
			searchstr = intent.getStringExtra(SearchManager.QUERY);
			fillSearchResults(searchstr);
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(CATEGORY, category);
		outState.putString(SEARCHSTR, searchstr);
		// The passwords are saved so that onCreate can give them back to the new database helper
		// after recreation.
		outState.putString(PASSWORDS, secretdb.getPasswords());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(poweroff);
		AutoCloseManager.activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		secretdb.close();
		AutoCloseManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key or touch counts as user activity and restarts the auto-close timeout.
		AutoCloseManager.resetTimeout();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		AutoCloseManager.resetTimeout();
		return super.dispatchTouchEvent(ev);
	}
}
