/*
 * Lets the user create a record or change the title, category and flags of an existing one, then
 * returns the record id to the caller. onCreate takes the id and password from saved state or the
 * launching intent, opens the database and builds the screen through configureView, which also
 * runs again on configuration changes. An id of 0 means a new record: the OK handler inserts it,
 * and otherwise updates the stored record and makes a backup.
 */
package com.zenrolia.secret;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.secret.data.SecretRecord;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TitleActivity extends AutoCloseActivity   {
	private static final String TAG = "Secret.TitleActivity";
	
	public static final String RECORDID = "id";
	public static final String PASSWORD = "password";
	public static final String CATEGORY = "category";

	private SecretRecord rec=null;
	private SecretDB secretdb;
	/**
	 * Id of the record being edited; 0 stands for a new record that is not yet in the database.
	 */
	private int id;
	private String password;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		id=0;
		// Saved state is read first; the intent extras only fill an id still at 0 or a password
		// still null.
		if (savedInstanceState != null) {
			id=savedInstanceState.getInt(RECORDID);
			password = savedInstanceState.getString(PASSWORD);
		}
		
		if (id==0 && getIntent().getExtras()!=null)
			id=getIntent().getExtras().getInt(RECORDID);

		if (password==null && getIntent().getExtras()!=null)
			password=getIntent().getExtras().getString(PASSWORD);
						
		secretdb = new SecretDB(this);
		// The database stays open for the activity's lifetime and is closed in onDestroy.
		secretdb.open();

		configureView();
	}
	
	
	private void configureView() {
		setContentView(R.layout.title);
		
		final TextView titleView = findViewById(R.id.titleEditText);
		final AutoCompleteTextView categoryView = findViewById(R.id.categoryEditText);
		
		// possible categories
		String[] cas = new String[secretdb.getCategories().size()]; 
		// The array is sized to the category count, so toArray fills it and returns it as the
		// autocomplete suggestions.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, secretdb.getCategories().toArray(cas));
		categoryView.setAdapter(aa);	
		
		CheckBox readonlyCheckBox = findViewById(R.id.readonly);
		CheckBox tanCheckBox = findViewById(R.id.tanmode);
		CheckBox paraCheckBox = findViewById(R.id.paramode);
		// get data from record if it exists
		String title = "";
		String category = "";
		if (id != 0) {
			// The record is reloaded on every configureView call, so a rebuilt view shows the
			// stored values.
			rec = secretdb.getRecord(id);
			title = rec.getTitle();
			category = rec.getCategory();
			readonlyCheckBox.setChecked(rec.isReadonly());
			tanCheckBox.setChecked(rec.isTAN());
			paraCheckBox.setChecked(rec.isPara());
		}
		
		// new record: take the category passed by the caller
		if (id == 0) {
			// A new record has no stored flags, so the three checkboxes are hidden and only the
			// category passed by the caller is prefilled.
			if (getIntent().getExtras() != null)	
				category = getIntent().getExtras().getString(CATEGORY);
			readonlyCheckBox.setVisibility(View.GONE);
			tanCheckBox.setVisibility(View.GONE);
			paraCheckBox.setVisibility(View.GONE);
		}
		
		titleView.setText(title);
		categoryView.setText(category);			

		Button nextButton = findViewById(R.id.okButton);
		nextButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				String ttl = titleView.getText().toString();
				String cat = categoryView.getText().toString();
				// An empty title blocks saving: a message is shown and the activity stays open.
				if (ttl.length() == 0) {
					new AlertDialog.Builder(TitleActivity.this).setMessage(R.string.EnterTitle).show();
					return;
				}
				// rec is null only for a new record; its text is set to an empty string with the
				// password before insert, and addRecord's return becomes the id sent back.
				if (rec==null) {
					  rec = new SecretRecord(ttl, cat);
					  // create record with empty content
					  rec.setText("", password);
					  id = secretdb.addRecord(rec);
				}
				else {  
					rec.setTitle(ttl);
					rec.setCategory(cat);
					rec.setReadonly(readonlyCheckBox.isChecked());
					rec.setTAN(tanCheckBox.isChecked());
					rec.setPara(paraCheckBox.isChecked());
					// With both boxes ticked, paragraph mode wins and the record is saved with TAN
					// cleared.
					if (rec.isPara()) 
						rec.setTAN(false);  // do not allow both at the same time
					secretdb.updateRecord(rec);
					// Only edits of an existing record trigger a backup here; a new insert does
					// not.
					secretdb.backup();
				}

				Intent intent = new Intent();
				intent.putExtra(TitleActivity.RECORDID, id);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		fillSpinnerCategories();
		titleView.requestFocus();
	}

	private void fillSpinnerCategories() {
		final Button b=findViewById(R.id.buttonCategory);
		
		final List<String> dbcategories=secretdb.getCategories();
		// With no stored categories the picker button is hidden and no listener is attached.
		if (dbcategories.size()==0) {
			b.setVisibility(View.GONE);
			return;
		}
		
		// Sort categories
		Collections.sort(dbcategories, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
			});		
		
        final ArrayAdapter <String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, dbcategories);

        b.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
      	  	AlertDialog.Builder builder = new AlertDialog.Builder(TitleActivity.this);
            builder.setAdapter(adapter,new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The adapter wraps this same sorted list, so which indexes the tapped
					// category directly.
					final String sel = dbcategories.get(which);
					AutoCompleteTextView t = findViewById(R.id.categoryEditText);
					t.setText(sel);
					dialog.dismiss();
				}
            });
            builder.create().show();
          }
        });
	}


	// Called when the configuration changes, e.g. screen orientation
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	 
	     Log.v(TAG, "configuration changed");
	     // Inflates the layout again and reattaches every listener and adapter.
	     configureView();
	 }
	 
	@Override
	protected void onDestroy() {
		secretdb.close();
		super.onDestroy();
	}
}
