/*
 * Shows the records of an encrypted store as a list sorted by title and filtered by a category
 * picked from a spinner in the action bar, and sends menu, click and search actions on to other
 * screens. The password that opened the store comes with the launching intent and is added to
 * SecretDB. Passwords gathered later, from the detail screen, the password prompt or a password
 * change, are added as well, so only rows no known password fits are marked. The shared field
 * category (null for all, empty for unfiled, otherwise a name) is read from preferences on resume
 * and drives fillCategories, whose spinner listener then calls fillList. Each delete, import and
 * password change here is followed by a backup call.
 */
package com.zenrolia.secret;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;
import com.zenrolia.util.MessageDialog;
import com.zenrolia.util.Register;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordListActivity extends AutoCloseListActivity {
    private static final String TAG = "Secret";
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by these values.
	 */
	private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_EDIT=1;
    private static final int ACTIVITY_PREFS =2;
    private static final int ACTIVITY_SYNC =3;
    private static final int FILESELECTOR_REQUEST=4;
    /**
     * No branch in onActivityResult handles this code; returning from the category editor runs
     * onResume, which rebuilds the spinner.
     */
    private static final int EDITCATEGORIES_REQUEST=5;
	/**
	 * Intent extra and saved-state key for the current category, shared with the add screen.
	 */
	public static final String CATEGORY="category";
	/**
	 * Used as a switch case label, which compiles because a final int with a constant initializer
	 * is a constant expression.
	 */
	private final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE=6;
	
	/**
	 * Id of the single context-menu item, compared in onContextItemSelected.
	 */
	private static final int DELETE_ID = Menu.FIRST + 1;

    /**
     * Extra key for the password passed to and returned from the detail, add and search screens.
     */
    public static final String PASSWORD = "password";

	/**
	 * Current filter: null shows every record, "" shows only unfiled records, any other value
	 * names one category.
	 */
	private String category=null;

    /**
     * Map key for the record id in each row; the same string is also used as the intent extra key
     * for record ids.
     */
    private static final String ID = "id";

    private static final String TITLE = "title";

    /**
     * Name shown in the import error message, and the fallback export name used when building the
     * dated name fails.
     */
    private static final String FILENAME = "secret.dat";
    private static final String LOG_COLLECTOR_PACKAGE_NAME="com.xtralogic.android.logcollector";

    private SimpleAdapter listadapter;

	/**
	 * Rows of the list, one map per record; the instance is cleared and refilled in place, so each
	 * adapter built over it sees the new rows after notifyDataSetChanged.
	 */
	private final ArrayList<Map<String, Object>> listitems =
        new ArrayList<Map<String, Object>>();
    
	/** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // prevent screenshots
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        
        // The spinner replaces the action bar title; DISPLAY_SHOW_CUSTOM is needed for the custom
        // view to appear at all.
        spinnerCategories=new Spinner(this);
        ActionBar bar = getSupportActionBar();
        bar.setCustomView(spinnerCategories);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

        // Typing on the keyboard in this list starts a local search, which comes back through
        // onNewIntent.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        String password=null;
        // A password in saved state wins; otherwise the launching intent must carry the PASSWORD
        // extra, since its extras are read without a null check.
        if(savedInstanceState!=null)
        	password=savedInstanceState.getString(PASSWORD);
        if(password==null)
        	password=getIntent().getExtras().getString(PASSWORD);
        
        // The database stays open for the life of the activity and is closed in onDestroy.
        secretdb=new SecretDB(this);
        secretdb.open();
    	secretdb.addPassword(password);

        configureView();       
    
        // The row layout comes from preferences and is remembered so that onResume can rebuild the
        // adapter when the preference changes.
        lastlistrowresource=Prefs.getListRowResource(this);
        listadapter=new SimpleAdapter(this, listitems, lastlistrowresource,
                new String [] {TITLE},
                new int[] {R.id.text1});
        setListAdapter(listadapter);

        if(Register.isForGoogleStore) mLicenseChecker=Register.createLicenseChecker(this);
        Register.showNag(this, mLicenseChecker);
        
        // A non-zero stored id reopens that record in the detail screen, but only when the current
        // password can decrypt it.
        int lastid=Prefs.getLastRecordID(this);
        if(lastid!=0){
            SecretRecord record = secretdb.getRecord(lastid);
            if(record!=null && record.canDecrypt(secretdb.getCurrentPassword())){
                Intent i = new Intent(this, DetailActivity.class);
                i.putExtra(ID, lastid);
                i.putExtra(PASSWORD, secretdb.getCurrentPassword());
                startActivityForResult(i, ACTIVITY_EDIT);
            }
            // The stored id is cleared whether or not the record was opened, so a failing id is
            // not retried on the next start.
            Prefs.setLastRecordID(this, 0); // reopen the last record only once
        }
    }

    private void configureView() {
		setContentView(R.layout.list);
        registerForContextMenu(getListView());
    }
    
    /**
     * Builds the spinner entries as All, then Unfiled with its count if there are unfiled records
     * and at least one category, then each category with its record count, then the
     * category-editor entry whenever anything besides All is listed.
     */
    private void fillCategories() {
    	final List<String> categories=new ArrayList<String>();
        categories.add(getString(R.string.AllCategories));
        final List<String> dbcategories = secretdb.getCategories();
        
        // Case-insensitive order, so "apple" and "Banana" sort alphabetically rather than with
        // capitals first.
        Collections.sort(dbcategories, new Comparator<String>(){

            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        
        boolean hasUnfiled=dbcategories.size()>0 && secretdb.getRecordCount("")!=0;
        if(hasUnfiled)categories.add(1,getString(R.string.UnfiledCategory)+" ("+secretdb.getRecordCount("")+")");
        for(String category: dbcategories){
        	int count=secretdb.getRecordCount(category);
        	categories.add(category+" ("+count+")");
        }
        if(categories.size()>1) categories.add(getString(R.string.EditCategories));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategories.setAdapter(adapter);  
        spinnerCategories.setPrompt(getString(R.string.Category));
        
        // The spinner position is the category's index in dbcategories shifted past the leading
        // entries: with Unfiled shown, category "Work" at index 1 lands at position 3; without it,
        // at position 2.
        int indexToSelect;
        if(category==null) indexToSelect=0;
        else if(category.length()!=0 || dbcategories.size()==0){
            indexToSelect=dbcategories.indexOf(category);
            if(indexToSelect>=0 && hasUnfiled) indexToSelect+=2; // All and unfiled entries
            if(indexToSelect>=0 && !hasUnfiled) indexToSelect+=1;
        }else indexToSelect=1; // unfiled entry
       	// Falls back to All when the computed position is the last entry, which is the category
       	// editor whenever that entry exists, and when the category was not found (-1).
       	if(indexToSelect+1==categories.size()) indexToSelect=0;
       	if(indexToSelect<0) indexToSelect=0;
       	spinnerCategories.setSelection(indexToSelect);
       	adapter.notifyDataSetChanged();
       	
        // Copied into a final local so the anonymous listener below can read it.
        final boolean hasUnfiledFinal=hasUnfiled;
        
        // The spinner also reports its initial selection here after layout, so the list is filled
        // through this listener without a direct fillList call in fillCategories.
        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int position, long rowid) {
                // For an ArrayAdapter the row id equals the position, so rowid is mapped back to a
                // category by removing the leading entries: with Unfiled shown, rowid 3 gives
                // dbcategories.get(1).
                if(rowid==0){
                    category=null;
                }else if(rowid==1 && hasUnfiledFinal){
                    category="";
                }else if(rowid+1==categories.size()){
                    spinnerCategories.setSelection(0);
                    Intent i = new Intent(RecordListActivity.this, CategoriesActivity.class);
                    startActivityForResult(i,EDITCATEGORIES_REQUEST);
                }else if(!hasUnfiledFinal){
                    category=dbcategories.get((int) rowid-1);
                }else{
                    category=dbcategories.get((int) rowid-2);
                }
                // The choice is saved so onResume and onConfigurationChanged restore the same
                // filter.
                Prefs.setCategory(RecordListActivity.this, category);
                fillList();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }        	
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newconfig){
        super.onConfigurationChanged(newconfig);
        Log.v(TAG, "configuration/orientation changed");
        // Re-reads the stored filter and rebuilds the spinner after a configuration change.
        category=Prefs.getCategory(this);
        fillCategories();
    }

    private SecretDB secretdb;
    private Spinner spinnerCategories;
    private int lastlistrowresource=0;
    private LicenseChecker mLicenseChecker;
    
    @Override
	protected void onResume() {
		super.onResume();
        // A changed row layout needs a new SimpleAdapter, because its layout resource is fixed at
        // construction.
        if(Prefs.getListRowResource(this)!=lastlistrowresource){
            lastlistrowresource=Prefs.getListRowResource(this);
            listadapter=new SimpleAdapter(this, listitems, lastlistrowresource,
                    new String [] {TITLE},
                    new int[] {R.id.text1});
            setListAdapter(listadapter);
        }
    	category=Prefs.getCategory(this);
    	// A stored category that no longer exists falls back to All (null). Unfiled ("") is never
    	// among the database categories; it exists while unfiled records do.
    	if("".equals(category) ? secretdb.getRecordCount("")==0 : !secretdb.getCategories().contains(category)) category=null; 
    	fillCategories();
    }
    
    /**
     * Rebuilds the rows for the current category; it is also called after deletes and after a
     * newly accepted password, to refresh the "#" markers.
     */
    private void fillList() {
        Log.v(TAG, "fillList started");

		listitems.clear();
        
		List<SecretRecord> records = secretdb.getRecords(category);

        // sort by Title
        Collections.sort(records, new Comparator<SecretRecord>(){
            public int compare(SecretRecord lhs, SecretRecord rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
        
        for(SecretRecord record: records) {
            HashMap<String, Object> map=new HashMap<String, Object>(2);
            String title=record.getTitle();
            // A trailing "#" marks a record for which none of the passwords added so far is found.
            if(secretdb.findPasswordForRecord(record)==null) title+="#";
            map.put(TITLE, title);
            // Only the title and id are stored; clicks and context menus look the record up again
            // by this id.
            map.put(ID, record.getID());
            listitems.add(map);
        }
        // The adapter reads listitems directly, so this notification alone redraws the list.
        listadapter.notifyDataSetChanged();
        Log.v(TAG, "fillList finished");
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater mi=getMenuInflater();
        mi.inflate(R.menu.recordlist, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item;
    	// Registration hides its menu entry; import and export are disabled unless external
    	// storage is mounted, checked each time the menu is prepared.
    	if(Register.isRegistered(this)) {
    		item = menu.findItem(R.id.register);
    		item.setVisible(false);
    	}
    	
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			item = menu.findItem(R.id.importRecord);
			item.setEnabled(false);
            item = menu.findItem(R.id.exportRecord);
            item.setEnabled(false);
		}
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // A new record is started with the current password and category; the add screen
                // returns the new id, which onActivityResult opens in the detail screen.
                Intent i = new Intent(this, TitleActivity.class);
                i.putExtra(PASSWORD, secretdb.getCurrentPassword());
                i.putExtra(CATEGORY, category);
                startActivityForResult(i, ACTIVITY_CREATE);
                break;
            case R.id.importRecord:
            	importData();
            	break;
            case R.id.exportRecord:
            	exportData();
            	break;
            case R.id.changePassword:
            	changePassword();
            	break;
            case R.id.sync:
                Intent j = new Intent(this, SyncActivity.class);
                startActivityForResult(j, ACTIVITY_SYNC);
                break;
            case R.id.prefs:
            	Intent k = new Intent(this, PrefsActivity.class);
                startActivityForResult(k, ACTIVITY_PREFS);
                break;
            case R.id.removeAllRecords:
            	removeRecords();
            	break;
            case R.id.register:
            	startActivity(new Intent(this, RegisterActivity.class));
            	break;
            case R.id.about:
            	new AboutFragment().show(getSupportFragmentManager(),"dialog");
            	break;
            case R.id.search:
                // Starts the system search UI, whose query arrives in onNewIntent.
                return onSearchRequested();
           default:
        		return super.onOptionsItemSelected(item);
        }

        return true;
    }

	/**
	 * Asks for confirmation before deleting every record of the current filter; nothing is deleted
	 * if the dialog is dismissed.
	 */
	private void removeRecords() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg;
		// With no named category the message gives the total record count; otherwise the count and
		// name of that category.
		if(category==null || category.length()==0) 
			msg=getString(R.string.RemoveAll,secretdb.getRecordCount(null));
		else
			msg=getString(R.string.RemoveAllInCategory, secretdb.getRecordCount(category), category);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	try{
		    		secretdb.deleteRecords(category);
                    secretdb.backup();
					fillList();
		    	}catch(Exception e){
		    		Log.e(TAG, "ERROR", e);
		    	}
			}
		});
		builder.show();
	}

	/**
	 * Opens a dialog for a new password, applied to the records of the current category or to all
	 * records when no category is named.
	 */
	private void changePassword() {
		String msg;
		if(category==null || category.length()==0) 
			msg=getString(R.string.ChangePasswordAllRecords);
		else
			msg=getString(R.string.ChangePasswordCategory, category);
		new ChangePasswordDialog(this, msg, new ChangePasswordDialog.PasswordChanger(){
			public void changePassword(String password){
				int count=secretdb.changePassword(password,category);
                MessageDialog.show(RecordListActivity.this, getString(R.string.PasswordChanged, count));
                // The new password is added so records re-encrypted with it still open from this
                // list without a prompt.
                secretdb.addPassword(password);
                secretdb.backup();
			}
		}).show();
	}
	
	private void exportData() {
		// Without the storage permission the export is not started here; on API 23 and later a
		// request is made and a grant re-enters exportData through onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
			}
		}else{
			String backupname=FILENAME;
			try{
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// The export name carries an eight-digit year, month and day stamp, so each day
				// gets its own file and a second export on the same day reuses that name.
				String day = DateFormat.format("yyyyMMdd", cal).toString();             
				backupname=String.format("secret-%s.dat",day);
				secretdb.writeDatFile(backupname);
				Toast.makeText(this, getString(R.string.DataExported, backupname), Toast.LENGTH_LONG).show();
			}catch(Exception e){
				Log.e(TAG, "ERROR", e);
				// The message includes the attempted file name and the exception text.
				MessageDialog.show(this,getString(R.string.CannotExport, backupname, e.toString()));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_CODE: {
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportData();
				} else {
					Log.e(getClass().getSimpleName(),"Permission denied");
					Toast.makeText(this, "You need to grant Secret! permission to write to your storage to export data", Toast.LENGTH_LONG).show();
					// A denial closes this list screen after the message.
					finish();
				}
				return;
			}
		}
	}

	/**
	 * Opens the file picker limited to .dat and .txt files; the chosen path is imported in
	 * onActivityResult.
	 */
	private void importData() {
		Intent i = new Intent(this, FileSelectorActivity.class);
		i.putExtra(FileSelectorActivity.EXTENSIONS,"dat txt");
		startActivityForResult(i, FILESELECTOR_REQUEST);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        // Only adapter-backed views give an AdapterContextMenuInfo; any other menu info is logged
        // and no items are added.
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        if(v.equals(getListView())) {
            // The record is fetched again to show its current title as the menu header.
            Map<String, Object> item = getRowItemMap(info.id);
            int recid=(Integer)item.get(ID);
            SecretRecord rec = secretdb.getRecord(recid);
            menu.setHeaderTitle(rec.getTitle());
            menu.add(0, DELETE_ID, 0, R.string.Delete);
        }
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case DELETE_ID:
            // The id is held in a final local so the dialog's click listener can delete that
            // record after confirmation.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Map<String, Object> detailitem = getRowItemMap(info.id);
            final int recid=(Integer)detailitem.get(ID);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.RemoveRecord, secretdb.getRecord(recid).getTitle()));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        secretdb.deleteRecord(recid);
                        // Each delete is backed up before the list is refreshed.
                        secretdb.backup();
                        fillList();
                    }catch(Exception e){
                        Log.e(TAG, "ERROR", e);
                    }
                }
            });
            builder.show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The detail screen may hand back a password, as when it was changed there; adding it
        // keeps this list able to open records using it.
        if(requestCode==ACTIVITY_EDIT && resultCode==RESULT_OK){
        	if(intent!=null && intent.getExtras()!=null){
        		String password=intent.getExtras().getString(PASSWORD);
        		if(password!=null)
        			secretdb.addPassword(password);
        	}
        }else if(requestCode==ACTIVITY_CREATE && resultCode==RESULT_OK){
        	if(intent!=null && intent.getExtras()!=null){
        		int id=intent.getExtras().getInt(ID);
        		// An id of 0 means the add screen returned no new record, so no detail screen is
        		// opened.
        		if(id!=0){
        			Intent i = new Intent(this, DetailActivity.class);
	                i.putExtra(ID, id);
	                i.putExtra(PASSWORD, secretdb.getCurrentPassword());
        			startActivityForResult(i, ACTIVITY_EDIT);
        		}
        	}
        }else if(requestCode==FILESELECTOR_REQUEST && resultCode==RESULT_OK){
        	// The picker's path is imported into the current category and the number of imported
        	// records is shown.
        	File f=new File(intent.getExtras().getString(FileSelectorActivity.PATH));
        	try {
        		int count=secretdb.readFile(f, category);
        		secretdb.backup();
        		Toast.makeText(this, getString(R.string.DataImported, count), Toast.LENGTH_SHORT).show();
        	}catch(Exception e){
        		Log.e(TAG, "ERROR", e);
        		// The error message names the default file name rather than the selected path.
        		MessageDialog.show(this,getString(R.string.CannotImport, FILENAME, e.toString()));
        	}
        }

    }

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position,final long id) {
		super.onListItemClick(l, v, position, id);
        // Finds a password for the clicked record among those added so far; without one, the user
        // is prompted before the record can open.
        Map<String, Object> item = getRowItemMap(id);
        
        int recid=(Integer)item.get(ID);
        SecretRecord rec = secretdb.getRecord(recid);
        String password=secretdb.findPasswordForRecord(rec);   
        
        if(password==null){
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.PasswordNeededTitle);
            ad.setMessage(R.string.PasswordNeeded);
            final EditText pwdinput = new EditText(this);
            pwdinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdinput.setTransformationMethod(new PasswordTransformationMethod());
            ad.setView(pwdinput);
            ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    String password=pwdinput.getText().toString();
                    // A password that passes isPasswordOK is added and the list refilled, which
                    // drops "#" from every record it fits.
                    if(secretdb.isPasswordOK(password)){
                        secretdb.addPassword(password);
                        fillList();
                    }
                    // The click is retried in any case, so a wrong password brings the prompt back
                    // and only Cancel leaves the loop.
                    onListItemClick(l, v, position, id); // retry
                }
            });
            ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
               }
           });
            ad.show();
	    }else{
	        Intent i = new Intent(this, DetailActivity.class);
	        i.putExtra(ID, recid);
	        i.putExtra(PASSWORD, password);
	        // Optional selection extras are passed on only when the row map holds them; fillList
	        // itself adds only title and id.
	        if(item.containsKey("selstart"))
	            i.putExtra("selstart", (Integer)item.get("selstart"));
	        if(item.containsKey("sellength"))
                i.putExtra("sellength", (Integer)item.get("sellength"));
	        startActivityForResult(i, ACTIVITY_EDIT);
	    }
    
    
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent i=new Intent(RecordListActivity.this, SearchResultsActivity.class);
            // The search screen receives every known password so it can look inside all records it
            // can decrypt.
            i.putExtra(PASSWORD, secretdb.getPasswords());
            i.putExtra(SearchResultsActivity.SEARCHSTR, query);
            startActivity(i);
        }
        super.onNewIntent(intent);
    }
	
	/**
	 * Rows come from a SimpleAdapter, whose item id equals its position, so the id can be used as
	 * the position here.
	 */
	private Map<String, Object> getRowItemMap(long id) {
	    ListView list = getListView();
        return (Map<String,Object>)list.getItemAtPosition((int)id);
    }

	@Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the current filter with the instance state.
        bundle.putString(CATEGORY, category);
        super.onSaveInstanceState(bundle);
    }
    
    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate; the license checker exists only when created in
        // onCreate.
        secretdb.close();
        if(mLicenseChecker!=null) mLicenseChecker.onDestroy();
    	super.onDestroy();
    }

    /**
     * Lets the user send the device log with the "Log Collector" application.<br/>
     * If it is not installed, offers to search for it in the market.
     */
    void collectAndSendLog(){
        final PackageManager pm=getPackageManager();
        final Intent intent=new Intent(ACTION_SEND_LOG);
        List<ResolveInfo> infos=pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any activity that answers the log-sending action counts as the external log collector
        // being installed.
        final boolean installed=infos.size()>0;
        
        if(!installed){
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Install the free and open source Log Collector application to collect the device log and send it to the developer.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // Without the collector, a store search by its package name is offered;
                    // NEW_TASK lets the store open in its own task.
                    Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:"+LOG_COLLECTOR_PACKAGE_NAME));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);               
                }})
                .setNegativeButton(android.R.string.cancel, null)
                .show();            

        }else{
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage("Run Log Collector application.\nIt will collect the device log and send it to support@mail.example.\nYou will have an opportunity to review and modify the data being sent.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The collector is told to send by email, with app version, device model, OS
                    // release and build id attached as extra info.
                    intent.putExtra(EXTRA_SEND_INTENT_ACTION, Intent.ACTION_SENDTO);
                    intent.putExtra(EXTRA_DATA, Uri.parse("mailto:support@mail.example"));
                    try {
                        String info="Secret! "+getPackageManager().getPackageInfo("com.zenrolia.secret", PackageManager.GET_META_DATA).versionName+" "+android.os.Build.MODEL+" "+android.os.Build.VERSION.RELEASE+ " " +android.os.Build.DISPLAY;
                        intent.putExtra(EXTRA_ADDITIONAL_INFO, info);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("Secret", e.getMessage());
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Secret! developer log");
                    intent.putExtra(EXTRA_FORMAT, "time");
                    // Keeps all error-level lines plus verbose lines under this app's own tag,
                    // matching TAG.
                    String[] filter={"*:E","Secret:V"};
                    intent.putExtra(EXTRA_FILTER_SPECS, filter);
                    startActivity(intent);              
                }})
            .setNegativeButton(android.R.string.cancel, null)
            .show();                        
        }
    }
   
	/**
	 * Intent action and extra keys understood by the external log collector.
	 */
	private static final String ACTION_SEND_LOG = "com.xtralogic.logcollector.intent.action.SEND_LOG";
    private static final String EXTRA_DATA = "com.xtralogic.logcollector.intent.extra.DATA";
    private static final String EXTRA_SEND_INTENT_ACTION = "com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION";
    private static final String EXTRA_FORMAT = "com.xtralogic.logcollector.intent.extra.FORMAT";
    private static final String EXTRA_FILTER_SPECS = "com.xtralogic.logcollector.intent.extra.FILTER_SPECS";
    private static final String EXTRA_ADDITIONAL_INFO = "com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO";
    
    /**
     * Time of the last back press that was caught; null until the first one.
     */
    private Date lastBack=null;
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(getClass().getSimpleName(), "Keycode "+keyCode);
    	// Back closes the screen only when pressed again within 5000 ms: a press at 0 ms shows the
    	// hint, one at 3000 ms closes, but one at 6000 ms shows the hint again and restarts the
    	// window.
    	if(keyCode==KeyEvent.KEYCODE_BACK && (lastBack==null || new Date().getTime()-lastBack.getTime()>5000)){
    		Toast.makeText(this, R.string.PressBackAgainToClose, Toast.LENGTH_SHORT).show();
    		lastBack=new Date();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
}
