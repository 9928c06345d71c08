/*
 * Shows one decrypted record in an editor screen and writes edits back to the encrypted database.
 * The record id and password come from the saved bundle or the launching intent. populateFields
 * reads the record and switches among three modes: a plain text editor, a TAN list with an info
 * text, and a list of collapsible paragraph editors. saveState encrypts the current text with the
 * password and backs up the database; onPause calls it unless the user chose Discard, and
 * read-only records are never written. Search, title editing, password generation and export go
 * through other activities or dialogs. Their results come back through selstart/sellength, which
 * populateFields applies once.
 */
package com.zenrolia.secret;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretParagraph;
import com.zenrolia.secret.data.SecretRecord;
import com.zenrolia.secret.data.TANUtil;
import com.zenrolia.util.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailActivity extends AutoCloseActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on ACTIVITY_GENPASSWORD and
	 * ACTIVITY_EDIT.
	 */
	private static final int ACTIVITY_EDIT=0;
	private static final int ACTIVITY_PREFS=1;
	private static final int ACTIVITY_GENPASSWORD=2;
    /**
     * Context menu item ids, matched in onContextItemSelected; they only need to differ from each
     * other.
     */
    private static final int DELETE_ID = 5;
    private static final int COPY_ID = 6;
    /**
     * Map key under which each TAN and each export option is stored, so SimpleAdapter can bind it
     * to the row's text view.
     */
    private static final String TITLE="title";
    private static final String TAG="Secret";

    /**
     * Extra keys shared with callers and TitleActivity. SELSTART and SELLENGTH describe a
     * selection as a start plus a length, not as a start and an end.
     */
    public static final String RECORDID="id";
    public static final String PASSWORD="password";
    public static final String SELSTART="selstart";
    public static final String SELLENGTH="sellength";

    /**
     * Read in onCreate from the saved bundle if there is one, else from the intent, and replaced
     * after a successful password change; every decrypt and encrypt of the record uses it.
     */
    private String password=null;
    /**
     * Zero means not yet known, and onCreate then falls back to the intent extra.
     */
    int id=0;
    private EditText editView=null;
	private TextView titleView=null;
	private TextView textFlagsView=null;
	private ListView tanListView=null;
	private LinearLayout paraListView=null;
	/**
	 * The editor's own key listener, captured in configureView so populateFields can restore
	 * typing after read-only mode set it to null.
	 */
	private KeyListener origKeyListener;
	/**
	 * Backing list for listadapter. fillTANList refills it in place, so the adapter created in
	 * configureView keeps seeing the current rows.
	 */
	private final ArrayList<Map<String, Object>> listitems=new ArrayList<>();
	private SimpleAdapter listadapter;
	/**
	 * Last query received in onNewIntent; onSearchRequested prefills the search box with it.
	 */
	private String lastSearchQuery=null;
    private SecretDB secretdb;
    /**
     * Set only by the Discard buttons just before finish, so the following onPause skips
     * saveState.
     */
    private boolean discardChanges=false;
    private boolean isReadonly=false;
    private EditText gotoTAN;
    private boolean isTAN=false;
    /**
     * Mode flags copied from the record in populateFields; they decide which views are shown and
     * which save path is used.
     */
    private boolean isPara=false;
    
	/**
	 * Non-null only in TAN mode; rebuilt by populateFields and after a password change.
	 */
	private TANUtil tanutil;
	/**
	 * Paragraphs of the record text in paragraph mode. The TextWatchers in fillParagraphs write
	 * edits into these objects, and saveState joins them back into one text.
	 */
	private List<SecretParagraph> paralist;
	/**
	 * Pending selection as start and length, set from the intent, a search, a generated password
	 * or a title edit. populateFields applies it once and resets both to zero. onCreateContextMenu
	 * also stores the current selection here for COPY_ID.
	 */
	private int selstart;
	private int sellength;
    
    /** Called when the activity is first created. */
    @SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// FLAG_SECURE keeps the window contents out of screenshots and recent-apps thumbnails; it
    	// is set before any content is shown.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        // With this mode, typing while no view consumes the keys starts a local search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        if (savedInstanceState!=null){
			id=savedInstanceState.getInt(RECORDID);
			password=savedInstanceState.getString(PASSWORD);
		}
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		if (id==0) id=getIntent().getExtras().getInt(RECORDID);

		if (password==null) password=getIntent().getExtras().getString(PASSWORD);
		
		// for selecting search results
		selstart=getIntent().getExtras().getInt(SELSTART);
		sellength=getIntent().getExtras().getInt(SELLENGTH);

        // The database stays open for the whole life of the activity and is closed in onDestroy.
        secretdb = new SecretDB(this);
        secretdb.open();

        // configureView only builds and wires views; the record is loaded later by populateFields
        // in onResume.
        configureView();
    }

	/**
	 * Inflates the layout and wires every listener. It runs from onCreate and again from
	 * onConfigurationChanged, so it must refresh every view field. listitems survives between
	 * calls, while a new adapter is created over it.
	 */
	private void configureView() {
        setContentView(R.layout.detail);
        titleView = findViewById(R.id.titleTextView);
        // The title row is hidden, but titleView still receives text and clicks.
        findViewById(R.id.titleLayout).setVisibility(View.GONE);
        editView= findViewById(R.id.text);
        Log.v(TAG, "input type "+editView.getInputType());
        gotoTAN=findViewById(R.id.GotoTAN);
        textFlagsView=findViewById(R.id.textFlags);
        
		tanListView=findViewById(R.id.tanlist);
        paraListView=findViewById(R.id.paralistView);
        // Captured while the fresh editor still has its default listener, before populateFields
        // may set it to null.
        origKeyListener=editView.getKeyListener();
        // Each row shows the TITLE string of one listitems map in R.id.text1.
        listadapter = new SimpleAdapter(this, listitems, R.layout.row, new String[] {TITLE,}, new int[] {R.id.text1});
		tanListView.setAdapter(listadapter);
        View.OnClickListener titleClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(DetailActivity.this, TitleActivity.class);
				i.putExtra(RECORDID, id);
				// getSelectionStart() is -1 when there is no selection; in that case no selection
				// extras are sent.
				int selstart=(editView.getSelectionStart());
				if (selstart>=0){
					int selend=editView.getSelectionEnd();
					int sellen=selend-selstart;
					i.putExtra(SELSTART, selstart);
					i.putExtra(SELLENGTH, sellen);
				}
				startActivityForResult(i,ACTIVITY_EDIT);
			}
		};
        titleView.setOnClickListener(titleClickListener);
		textFlagsView.setOnClickListener(titleClickListener);
		registerForContextMenu(tanListView);
        registerForContextMenu(editView);
        // Tapping a TAN row opens its context menu, whose only item is Delete.
        tanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openContextMenu(view);
			}
		});
        // The typed text is treated as a TAN prefix. If no TAN starts with it, the last character
        // is removed, so the field only keeps prefixes that match. Example: with TANs "1234" and
        // "5678", "12" stays, while "129" is cut back to "12".
        gotoTAN.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				String tan=gotoTAN.getText().toString();
				Log.v(TAG+".Detail", "gotoTAN "+tan);
				if (tan.length()!=0) {
					if (!selectTAN(tan)){
						tan=tan.substring(0, tan.length()-1);
						gotoTAN.setText(tan);
						gotoTAN.setSelection(tan.length());
					}
				}
				// Returning false lets the EditText handle the key as usual.
				return false;
			}
        });
	}

	/**
	 * In read-only mode, maps the point where a touch ends to a text offset and selects the word
	 * there. onResume installs it only below API 25 (N_MR1).
	 */
	public void setTouchHandler(){

		// select a word manually on api levels below 25
		editView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isReadonly) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						EditText widget = (EditText) v;
						Layout layout = widget.getLayout();
						// Touch coordinates are relative to the view, so adding the scroll offsets
						// turns them into layout coordinates; a touch at y=40 while scrolled by
						// 300 looks up the line at y=340.
						float x = event.getX() + editView.getScrollX();
						int line = layout.getLineForVertical((int) (event.getY() + editView.getScrollY()));
						int offset = layout.getOffsetForHorizontal(line, x);
						selectWordAtOffset(offset);
					}
				}
				// Returning false lets normal touch handling run as well.
				return false;
			}
		});
	}

	/**
	 * Selectable state allows selecting and copying but hides the cursor; the other branch
	 * restores the usual focusable, clickable editing behaviour. onResume passes isReadonly as the
	 * flag.
	 */
	public static void setSelectableState(final EditText editText, boolean selectable) {
		if (!selectable) {
			editText.setTextIsSelectable(false);
			editText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			editText.setCursorVisible(true);
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.setClickable(true);
			editText.setLongClickable(true);
		} else {
			editText.setTextIsSelectable(true);
			editText.setCursorVisible(false);
		}
	}

	/**
	 * Grows the range from the offset in both directions until whitespace or a character from the
	 * additional-separators preference, selects it, and opens the context menu offering Copy.
	 * Example: in "user: bob" with separator ":", offset 2 gives start 0 and end 4, selecting
	 * "user". A tap on the ":" at offset 4 selects "user" too.
	 */
	protected void selectWordAtOffset(int offset) {
		if (!isReadonly) return;
		String fullText=editView.getText().toString();
		// A tap past the last character gives an offset at or beyond the length, and nothing is
		// selected.
		if (offset>=fullText.length() || offset<0) return;
		int start=offset;
		int end=offset;
		String wordSep=Prefs.getAdditionalWordSeparators(this);
		while (start-1>=0 && !Character.isWhitespace(fullText.charAt(start-1)) && wordSep.indexOf(fullText.charAt(start-1))<0) start--;
		while (end<fullText.length() && !Character.isWhitespace(fullText.charAt(end)) && wordSep.indexOf(fullText.charAt(end))<0) end++;
		editView.setSelection(start,end);
		editView.showContextMenu();
	}

	/**
	 * Rebuilds the whole screen when the configuration changes. The save has to come first,
	 * because populateFields reloads the text from the database; focus and selection are captured
	 * before configureView replaces editView and restored afterwards.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "configuration changed");
		saveState();
		int start=editView.getSelectionStart();
		int end=editView.getSelectionEnd();
		boolean hasFocus=editView.hasFocus();
		configureView();
		populateFields();
		if (hasFocus)
			editView.requestFocus();
		if (start>=0 && end>=0)
			editView.setSelection(start, end);
	}

	/*
	 * Menu
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi=getMenuInflater();
        mi.inflate(R.menu.detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Undo appears only when a TAN helper exists and has something to undo. The password
    	// generator is hidden in read-only and paragraph mode, since it inserts into editView.
    	menu.findItem(R.id.undoTAN).setVisible(tanutil!=null && tanutil.canUndo());
    	menu.findItem(R.id.genPassword).setVisible(!isReadonly && !isPara);
    	menu.findItem(R.id.readonly).setChecked(isReadonly);
    	menu.findItem(R.id.collapseParagraphs).setVisible(isPara);
    	menu.findItem(R.id.clickableLinks).setChecked(Prefs.getParseURLS(this));
		// Export writes files, so it is disabled while external storage is not mounted.
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			menu.findItem(R.id.export).setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * For the TAN list, the menu title shows the TAN and the menu offers Delete. For a read-only
	 * editor, the selection is stored in selstart/sellength and a Copy item is labelled with the
	 * selected text; onContextItemSelected reads those fields, not the live selection.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.equals(tanListView)){
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				Log.e(TAG, "bad menuInfo", e);
				return;
			}                
			// info.id is used as an index into listitems; for a SimpleAdapter the item id equals
			// the row position.
			menu.setHeaderTitle("TAN "+listitems.get((int) info.id).get(TITLE));
			menu.add(0, DELETE_ID, 0, R.string.Delete);
		} else if (v.equals(editView) && isReadonly){
			selstart=editView.getSelectionStart();
			int selend=editView.getSelectionEnd();
			sellength=selend-selstart;
			if (selstart>=0 && selend>selstart){
				menu.add(0, COPY_ID, 0, getString(R.string.Copy, editView.getText().subSequence(selstart, selend).toString()));
			}
		}
	}

    /**
     * Saves before the flag changes, because saveState writes nothing once isReadonly is true, so
     * turning read-only on would otherwise drop unsaved edits. The activity then restarts with the
     * same intent, carrying the record's current password, which rebuilds every view for the new
     * mode.
     */
    private void setReadonly(boolean b) {
    	saveState();
		isReadonly=b;
		SecretRecord rec=secretdb.getRecord(id);
		rec.setReadonly(b);
		secretdb.updateRecord(rec);
		secretdb.backup();
		Intent intent=getIntent();
		finish();
		startActivity(intent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// With unsaved changes, a dialog asks first. SaveChanges only calls finish, because
			// onPause then saves. Discard sets discardChanges first, so that onPause skips saving.
			if (isDirty()) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.RecordChanged)
				.setPositiveButton(R.string.SaveChanges, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}})
				.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						discardChanges=true;
						finish();
					}})
				.show();
			} else {
				finish();
			}
			return true;
        case R.id.search:
            return onSearchRequested();
        case R.id.edit:
            Intent i = new Intent(DetailActivity.this, TitleActivity.class);
            i.putExtra(RECORDID, id);
	        startActivityForResult(i,ACTIVITY_EDIT);
            return true;
        case R.id.changePassword:
        	changePassword();
            return true;
        case R.id.undoTAN:
        	// After undoing, the list is rebuilt from tanutil so the restored TAN shows again.
        	tanutil.undoTAN();
        	fillTANList(tanutil.getList());
            return true;
        case R.id.prefs:
        	i = new Intent(DetailActivity.this, PrefsActivity.class);
	        startActivityForResult(i,ACTIVITY_PREFS);
            return true;
        case R.id.genPassword:
        	i = new Intent(DetailActivity.this, GenPasswordActivity.class);
	        startActivityForResult(i,ACTIVITY_GENPASSWORD);
            return true;
        case R.id.clickableLinks:
        	// The new value is applied to the view before it is stored. Setting the text again
        	// lets the changed autolink mask take effect.
        	boolean isParseUrls=!Prefs.getParseURLS(this);
			adjustClickableLinks(isParseUrls);
			editView.setText(editView.getText().toString()); // setText makes the TextView recreate the links
			editView.invalidate();
			Prefs.setParseURLS(this, isParseUrls);
            return true;
        case R.id.readonly:
        	// setReadonly finishes this activity and starts it again, so nothing runs here
        	// afterwards.
        	setReadonly(!isReadonly);
            return true;
        case R.id.export:
        	exportRecord();
            return true;
        case R.id.collapseParagraphs:
        	collapseParagraphs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * DELETE_ID marks the TAN in the chosen row as used, clears the goto field and refreshes the
	 * list. COPY_ID copies the range stored when the menu was built, after checking that it still
	 * fits in the text; with selstart 4 and sellength 3 on a 6-character text, nothing is copied.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        switch (item.getItemId()) {
        case DELETE_ID:
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int tanindex=(int)info.id;
			Log.v(TAG, "Use tan # "+tanindex);
    		tanutil.useTAN(tanindex);
    		gotoTAN.setText("");
    		fillTANList(tanutil.getList());
            return true;
        case COPY_ID:
        	if (selstart>=0 && sellength>0 && editView.getText().length()>=selstart+sellength) {
				String txt=editView.getText().subSequence(selstart, selstart+sellength).toString();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
				clipboard.setText(txt);  
				Toast.makeText(this, getString(R.string.CopiedToClipboard, txt), Toast.LENGTH_SHORT).show();
			}
			return true;
        }
        return super.onContextItemSelected(item);
	}
	
	/**
	 * Search results arrive as new intents to this activity; intents with any other action are
	 * ignored.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
	    if (Intent.ACTION_SEARCH.equals(newIntent.getAction())) {
	      String query=newIntent.getStringExtra(SearchManager.QUERY);
	      lastSearchQuery=query;
	      search(query);
	    }
	}

	/**
	 * Scrolls the TAN list to the first TAN that starts with the prefix and returns false when
	 * none matches; the goto field relies on this to drop its last character.
	 */
	private boolean selectTAN(String tan) {
		List<String> alist=tanutil.getList();
		for (int i=0; i<alist.size();i++) {
			if (alist.get(i).startsWith(tan)){
				tanListView.setSelection(i);
				Log.v(TAG,"Selected TAN "+i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * In TAN mode, with the editor unfocused, a query that matches a TAN prefix only moves the
	 * list. Otherwise a case-insensitive search starts at the end of the current selection and
	 * wraps to the start once, so repeated searches step through the matches. Example: in "ab ab"
	 * with the selection ending at 2, "ab" is found at 3; the next search from 5 fails, then wraps
	 * and finds 0.
	 */
	private void search(String query) {
		// if a TAN matches, select it on ListView
		if (isTAN && !editView.hasFocus() && selectTAN(query))
			return;

		// if TAN does not match, search in edittext
		Editable etext = editView.getText();
		int pos=editView.getSelectionEnd();
		if (pos<0) pos=0;
		// A fixed locale makes the case folding independent of the device language.
		int start = etext.toString().toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US), pos);
		if (start<0 && pos>0) // try from start
		{
			start = etext.toString().toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
		}
		if (start >= 0) {
			selstart=start;
			sellength=query.length();
			editView.setSelection(selstart, selstart + sellength);
			scrollToPosition(selstart);
		} else {
			Toast.makeText(this, getString(R.string.SearchNotFound, query), Toast.LENGTH_SHORT).show();
			// With no match, the pending selection is cleared and the cursor goes to the start.
			selstart=0;
			sellength=0;
			editView.setSelection(0);
		}

	}
    
	@Override
	public boolean onSearchRequested() {
		if (lastSearchQuery==null) 
			editView.setSelection(0);
		startSearch(lastSearchQuery, true, null, false);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The generated password replaces the selection, or is inserted at the cursor, and is
		// saved at once. selstart/sellength then cover it, so the reload in onResume selects it.
		if (requestCode==ACTIVITY_GENPASSWORD  && resultCode==RESULT_OK){
			Bundle bundle=intent.getExtras();	 
			String genPw=bundle.getString(GenPasswordActivity.GENERATEDPASSWORD);
			Editable e=editView.getText();
			int start=editView.getSelectionStart();
			int end=editView.getSelectionEnd();
			if (end!=start)
			  e.replace(start, end, genPw);
			else
				e.insert(start, genPw);
			saveState();
			selstart=start;
			sellength=genPw.length();
		} else if (requestCode==ACTIVITY_EDIT) {
			// keep the current text selection after editing the title
			selstart=editView.getSelectionStart();
			sellength=editView.getSelectionEnd()-editView.getSelectionStart();
		}
	}

	/**
	 * Asks for a new password for this record; the callback runs once the dialog accepts one.
	 */
	private void changePassword(){
		final SecretRecord rec=secretdb.getRecord(id);
		new ChangePasswordDialog(this,getString(R.string.ChangePasswordRecord, rec.getTitle()), new ChangePasswordDialog.PasswordChanger(){
			public void changePassword(String newpassword) {
				// Re-encrypts the record under the new password. tanutil, password and the intent,
				// which a restart of this activity reuses, are updated so that later saves use it,
				// and the new password is passed back as the result.
				rec.changePassword(password, newpassword);
				secretdb.updateRecord(rec);
				secretdb.backup();
				if (isTAN){
					tanutil=new TANUtil(secretdb, rec, newpassword);
				}
				MessageDialog.show(DetailActivity.this, "Password changed for record "+rec.getTitle());
				password=newpassword;
				getIntent().putExtra(PASSWORD, newpassword);
				Intent intent=new Intent();
				intent.putExtra(PASSWORD, newpassword);
				setResult(RESULT_OK, intent);
			}
		}).show();
	}
	
	/**
	 * Saving on every pause is how the SaveChanges buttons take effect; only an explicit Discard
	 * skips it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!discardChanges)
		  saveState();
	}
	
	/**
	 * Applies text preferences and reloads the record. It then restores the selection and scroll
	 * position kept in Prefs, resetting each to zero once used, and finally sets the selection
	 * mode to match read-only.
	 */
	@Override
	protected void onResume() {
        super.onResume();
        editView.setTextAppearance(this, Prefs.getTextAppearance(this));
        if (Prefs.isFixedFont(this))
        	editView.setTypeface(Typeface.MONOSPACE,android.graphics.Typeface.NORMAL);
        populateFields();

        int selstart=Prefs.getLastRecordSelStart(this);
        int selend=Prefs.getLastRecordSelEnd(this);
        // Only a non-empty range inside the text is applied; stored 10..15 on a 12-character text
        // is skipped and stays stored.
        if (selend>selstart && selend<=editView.getText().length()){
        	editView.setSelection(selstart, selend);
        	Prefs.setLastRecordSel(this, 0, 0);
        }
        int scrollPos=Prefs.getLastRecordPosition(this);
        if (scrollPos>0) {
			final ScrollView scrollView = findViewById(R.id.textScrollView);
			final int finalScrollPos=scrollPos;
			// The scroll is delayed by 700 ms, after the freshly set text has been laid out.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, finalScrollPos);
				}
			}, 700);
	        Prefs.setLastRecordPosition(this, 0);
        }

        setSelectableState(editView, isReadonly);
		if (isReadonly){
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N_MR1){
				setTouchHandler();
			}
		}
	}

	/**
	 * Compares the editor with what saveState would store: the TAN info, the joined paragraphs, or
	 * the decrypted text. A read-only or missing record never counts as changed.
	 */
	private boolean isDirty() {
		SecretRecord rec=secretdb.getRecord(id);
		if (rec!=null && !isReadonly) {
			String text=editView.getText().toString();
			if (isTAN)
				return !text.equals(tanutil.getInfo());
			else if (isPara)
			  return !SecretParagraph.combineParagraphs(paralist).equals(rec.getText(password));
			else
			  return !text.equals(rec.getText(password));
		} else
			return false;
	}
	
	/**
	 * Writes back according to the mode. TAN mode hands the info text to tanutil; the other modes
	 * encrypt the text, or the joined paragraphs, with the password, update the record and back up
	 * the database. Read-only or missing records are left alone.
	 */
	private void saveState() {
    	Log.v(TAG, "saveState");
    	String text=editView.getText().toString();
		SecretRecord rec=secretdb.getRecord(id);
		if (rec!=null && !isReadonly) {
        	if (isTAN){
        		tanutil.setInfo(text);
        	} else {
        		if (isPara){
        			rec.setText(SecretParagraph.combineParagraphs(paralist), password);
        	    	secretdb.updateRecord(rec);
        	    	secretdb.backup();
        		} else {
        			rec.setText(text, password);
        	    	secretdb.updateRecord(rec);
        	    	secretdb.backup();
        		}
        	}
		} else {
    		Log.v(TAG, "saveState: no record");
    	}
	}

    /**
     * Turning links on sets the autolink mask, which applies the next time text is set. Turning
     * them off also resets the movement method, so clicks move the cursor instead of following
     * links.
     */
    private void adjustClickableLinks(boolean clickable) {
		if (clickable){
			editView.setAutoLinkMask(Linkify.WEB_URLS);
		} else {
			editView.setAutoLinkMask(0);
			editView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
    }
    
	/**
	 * Reads the record and rebuilds the content. It runs from onResume and after a configuration
	 * change, so it also refreshes the mode flags. Order: flags, title, text, pending selection,
	 * key listener, font, then the paragraph view.
	 */
	private void populateFields() {
		adjustClickableLinks(Prefs.getParseURLS(this));
        SecretRecord rec=secretdb.getRecord(id);
		isReadonly=rec.isReadonly();
		isTAN=rec.isTAN();
		isPara=rec.isPara();
        String titleString=rec.getTitle();
        String cat=rec.getCategory();
        // A category is appended after a slash, for example "Bank/Finance".
        if (cat.length()!=0)
        	titleString=titleString+"/"+cat;
        titleView.setText(titleString);
        setTitle(titleString);
        // Flag letters: T for TAN, R for read-only, P for paragraphs. A space goes only before R
        // when T is present, so all three give "T RP".
        String flags="";
		if (isTAN){
			flags=flags+"T";
		}
		if (isReadonly){
			if (flags.length()!=0)
				flags=flags+" ";
			flags=flags+"R";
		}
		if (isPara){
			flags=flags+"P";
		}
		textFlagsView.setText(flags);
		if (isTAN) {
			tanutil=new TANUtil(secretdb,rec,password);
			fillTANList(tanutil.getList());
			editView.setText(tanutil.getInfo());
			findViewById(R.id.tanlistLayout).setVisibility(View.VISIBLE);
		} else {
			tanutil=null;
			findViewById(R.id.tanlistLayout).setVisibility(View.GONE);
			Log.v(TAG, "Setting text length "+rec.getText(password).length());
			editView.setText(rec.getText(password));
		}
		// The pending selection is applied once, only if it fits the text, and then reset so a
		// later resume does not apply it again.
		if (!isPara && sellength!=0 && selstart+sellength<=editView.getText().toString().length()){
			// select found search result
			editView.requestFocus();
			editView.setSelection(selstart, selstart+sellength);
			scrollToPosition(selstart);
			selstart=0;
			sellength=0;
		}

		// A null key listener blocks typing while the text stays visible.
		if (isReadonly){
			editView.setKeyListener(null);
		} else {
			editView.setKeyListener(origKeyListener);
			editView.setFocusableInTouchMode(true);
		}

        if (Prefs.isFixedFont(this)) {
	        editView.setTypeface(Typeface.MONOSPACE);
        }	else {
        	editView.setTypeface(Typeface.DEFAULT);
        }
        if (isPara) {
        	findViewById(R.id.textScrollView).setVisibility(View.GONE);
        	findViewById(R.id.paraScrollView).setVisibility(View.VISIBLE);
			paralist=SecretParagraph.getParagraphs(rec.getText(password));
			fillParagraphs();
			// Finds the paragraph that holds the whole match, expands it, and selects the match
			// relative to that paragraph's start. With startindex 100, a match at 105 of length 3
			// selects 5..8. Rows are found by the index tag set in fillParagraphs.
			if (sellength!=0){
				// select found search result
				for (int i=0;i<paralist.size();i++){
					SecretParagraph p=paralist.get(i);
					if (selstart>=p.startindex && selstart+sellength<=p.startindex+p.text.length()){
						p.collapsed=false;
						View view=paraListView.findViewWithTag(i);
						if (view!=null){
							EditText parameditView=view.findViewById(R.id.editTextParagraph);
							view.findViewById(R.id.textFirstLine).setVisibility(View.GONE);
							((CheckBox)view.findViewById(R.id.checkBoxCollapsed)).setChecked(!p.collapsed);
							parameditView.setVisibility(View.VISIBLE);
							parameditView.requestFocus();
							parameditView.setSelection(selstart-p.startindex, selstart-p.startindex+sellength);
							selstart=0;
							sellength=0;
						}
					}
				}
			}
        } else {
        	findViewById(R.id.paraScrollView).setVisibility(View.GONE);
        	findViewById(R.id.textScrollView).setVisibility(View.VISIBLE);
        }
        if (isReadonly)
        	Toast.makeText(this, R.string.readonly, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the adapter's rows in place and tells the list to redraw.
	 */
	private void fillTANList(List<String> list) {
		listitems.clear();
		for (String tan:list)
		{
			HashMap<String, Object> map = new HashMap<>(2);
			map.put(TITLE, tan);
			listitems.add(map);
		}
		listadapter.notifyDataSetChanged();
	}
	
	/**
	 * Offers two formats. Item 0 writes an encrypted file under a newly chosen export password;
	 * item 1 writes plain text. saveState runs first so the file holds the latest edits, and a
	 * toast appears only when the writer returns a path.
	 */
	private void exportRecord() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.Export);
		// These locals shadow the fields of the same name, so the TAN list and its adapter are
		// untouched.
		ArrayList<Map<String, Object>> listitems =new ArrayList<>();
		HashMap<String, Object> map = new HashMap<>(1);
		map.put(TITLE, getString(R.string.Encrypted));
		listitems.add(map);
		map = new HashMap<>(1);
		map.put(TITLE, getString(R.string.PlainText));
		listitems.add(map);
		SimpleAdapter listadapter = new SimpleAdapter(this, listitems, android.R.layout.select_dialog_item, new String[] {TITLE,}, new int[] {android.R.id.text1});
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				saveState();
				final SecretRecord rec=secretdb.getRecord(id);
				if (item==0) {
					new ChangePasswordDialog(DetailActivity.this, getString(R.string.DefineExportPassword), new ChangePasswordDialog.PasswordChanger(){
						public void changePassword(String newpassword) {
							String path=rec.writeDatFile(password, newpassword);
							if (path!=null)
								Toast.makeText(DetailActivity.this, getString(R.string.DataExported, path), Toast.LENGTH_LONG).show();
						}
					}).show();
				} else {
					String path=rec.writeTextFile(password);
					if (path!=null)
					  Toast.makeText(DetailActivity.this, getString(R.string.DataExported, path), Toast.LENGTH_LONG).show();
				}
			}
		};
		builder.setAdapter(listadapter, listener);
		builder.show();
	}

	/**
	 * Rebuilds one row per paragraph from scratch. Each row's tag holds the paragraph index, which
	 * the toggle listener and the search selection use. A collapsed row shows only its first-line
	 * view, and an expanded row shows its editor.
	 */
	void fillParagraphs(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		paraListView.removeAllViews();
		for (int i=0;i<paralist.size();i++){
			View addView;
			final SecretParagraph para=paralist.get(i);
			addView=inflater.inflate(R.layout.paragraphrow, null);
			CheckBox cb=addView.findViewById(R.id.checkBoxCollapsed);
	        cb.setOnClickListener(toggleCollapseClickListener);
			// A checked box means the paragraph is expanded.
			cb.setChecked(!para.collapsed);
			TextView button=addView.findViewById(R.id.collapseButton);
	        button.setOnClickListener(toggleCollapseClickListener);
	        if (Prefs.isSmallListSize(this)){
	        	button.setTextAppearance(this, para.collapsed ? android.R.style.TextAppearance_Medium : android.R.style.TextAppearance_Medium_Inverse);
	        } else {
	        	button.setTextAppearance(this, para.collapsed ? android.R.style.TextAppearance_Large : android.R.style.TextAppearance_Large_Inverse);
	        }
	        if (para.collapsed)
				button.setText("\u25BC");
	        else
				button.setText("\u25B2");
	        
	        TextView firstLine=addView.findViewById(R.id.textFirstLine);
	        firstLine.setOnClickListener(toggleCollapseClickListener);
	        if (Prefs.isSmallListSize(this)){
	        	firstLine.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	        }
			EditText paraedit=addView.findViewById(R.id.editTextParagraph);
	        paraedit.setTextAppearance(this, Prefs.getTextAppearance(this));
	        if (Prefs.isFixedFont(this))
	        	paraedit.setTypeface(Typeface.MONOSPACE,android.graphics.Typeface.NORMAL);
	        firstLine.setText(para.text);
	        paraedit.setText(para.text);
	        if (para.collapsed){
	        	firstLine.setVisibility(View.VISIBLE);
	        	paraedit.setVisibility(View.GONE);
	        } else {
	        	paraedit.setVisibility(View.VISIBLE);
	        	firstLine.setVisibility(View.GONE);
	        }
	        if (isReadonly)
	        	paraedit.setKeyListener(null);
			// The watcher writes into the captured paragraph object, so paralist always holds the
			// edits without reading the views back.
			paraedit.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable editable) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					para.text=s.toString();
				}	
			});
			addView.setTag(i);
			paraListView.addView(addView);
	    }
	}

	/**
	 * After 700 ms, scrolls so that the line five below pos sits at the bottom of the view,
	 * leaving some text visible after the match. The line is clamped to the last line, and nothing
	 * happens if the text has no layout yet.
	 */
	private void scrollToPosition(final int pos) {
		final ScrollView scrollView = findViewById(R.id.textScrollView);
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Layout layout=editView.getLayout();
				if (layout!=null) {
					int lineNum = layout.getLineForOffset(pos) + 5;
					int scrollPos = layout.getLineBottom(lineNum >= layout.getLineCount() ? layout.getLineCount() - 1 : lineNum) - scrollView.getHeight();
					Log.v(this.getClass().getSimpleName(), "Scrolling to " + scrollPos);
					scrollView.scrollTo(0, scrollPos);
				}
			}
		}, 700);
	}
	
	/**
	 * Marks every paragraph collapsed and rebuilds the rows; the edits live in paralist, so no
	 * text is lost.
	 */
	private void collapseParagraphs() {
		for (int i=0;i<paralist.size();i++){
			paralist.get(i).collapsed=true;
		}
		fillParagraphs();
	}
	
	/**
	 * Shared by the checkbox, the arrow and the first-line view. The row root is two parents above
	 * the clicked view, and its tag gives the paragraph index. Collapsing also hides the soft
	 * keyboard.
	 */
	private final View.OnClickListener toggleCollapseClickListener=new View.OnClickListener() {
		public void onClick(View view) {
			View parent=(View)view.getParent().getParent();
			int i=(Integer) parent.getTag();
			SecretParagraph p=paralist.get(i);
			p.collapsed=!p.collapsed;
			TextView firstLine=parent.findViewById(R.id.textFirstLine);
			EditText paraedit=parent.findViewById(R.id.editTextParagraph);
			TextView button=parent.findViewById(R.id.collapseButton);
			if (p.collapsed) {
				firstLine.setVisibility(View.VISIBLE);
				paraedit.setVisibility(View.GONE);
				button.setText("\u25BC");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(paraedit.getWindowToken(),0);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			} else {
				paraedit.setVisibility(View.VISIBLE);
				firstLine.setVisibility(View.GONE);
				button.setText("\u25B2");
			}
			button.bringToFront();
		}
	};

	/**
	 * Returns the scroll offset of the plain-text view, or 0 in paragraph mode, where that view is
	 * hidden.
	 */
	public int getScrollPosition() {
		ScrollView scrollView = findViewById(R.id.textScrollView);
		if (scrollView.getVisibility()==View.VISIBLE)
		  return scrollView.getScrollY();
		else
		  return 0;
	}
	
	public int getSelStart() {
		return editView.getSelectionStart();
	}

	public int getSelEnd() {
		return editView.getSelectionEnd();
	}

	/**
	 * Back with unsaved changes shows the same dialog as the home button. Returning true keeps the
	 * activity open until the user chooses; otherwise the key gets its default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event){ // back button
		if (keyCode == KeyEvent.KEYCODE_BACK && isDirty()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.RecordChanged)
					.setPositiveButton(R.string.SaveChanges, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}})
					.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							discardChanges=true;
							finish();
						}})
					.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
        // Closes the database opened in onCreate.
        secretdb.close();
		super.onDestroy();
	}

}
