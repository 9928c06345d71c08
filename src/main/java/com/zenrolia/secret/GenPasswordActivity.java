/*
 * Lets the user build a random password and hand it back to the calling activity. configureView
 * inflates the layout, fills the length spinner and wires the OK, New, checkbox and spinner
 * listeners. Every option change calls generatePassword, which builds a character pool from the
 * checkboxes, draws from it with SecureRandom and draws again until each checked class appears. OK
 * returns the text in passwordField to the caller.
 */
package com.zenrolia.secret;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GenPasswordActivity extends AutoCloseActivity {

	/**
	 * Intent extra key under which the OK button returns the password to the caller.
	 */
	protected static final String GENERATEDPASSWORD = "GENERATEDPASSWORD";
	TextView passwordField;
	CheckBox checkDigits,checkSpecials,checkMixed;
	Spinner spinnerLength;
	
	final int MIN_LENGTH = 5;
	final int MAX_LENGTH = 16;
	final int DEF_LENGTH = 8;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	// FLAG_SECURE keeps this window out of screenshots and off non-secure displays; it is set
    	// only on versions above Honeycomb.
    	if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);	
    	
        super.onCreate(savedInstanceState);
        configureView();
    }
    
    private void configureView() {
        setContentView(R.layout.genpassword);
        
        passwordField=findViewById(R.id.passwordField);
        checkDigits=findViewById(R.id.checkDigits);
        checkSpecials=findViewById(R.id.checkSpecial);
        checkMixed=findViewById(R.id.checkMixedCase);
        // The array holds MAX_LENGTH-MIN_LENGTH = 11 entries, "5" to "15", so spinner position p
        // stands for length p + MIN_LENGTH.
        String lengthAr[] = new String[MAX_LENGTH-MIN_LENGTH];
        for(int i=MIN_LENGTH;i<MAX_LENGTH;i++) {
        	lengthAr[i-MIN_LENGTH]=String.valueOf(i);       	
        }
        spinnerLength=findViewById(R.id.spinnerPasswordLength);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lengthAr);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLength.setAdapter(aa);

		Button btn = findViewById(R.id.okButton);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = passwordField.getText().toString();
				Intent intent=new Intent();
				intent.putExtra(GENERATEDPASSWORD, password);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		
        btn = findViewById(R.id.newButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generatePassword();
			}
		});
		
		// One listener is shared by all three checkboxes, so toggling any of them at once replaces
		// the password with one that fits the new options.
		android.widget.CompoundButton.OnCheckedChangeListener listener = new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				generatePassword();
			}
		};
		checkMixed.setOnCheckedChangeListener(listener);
		checkDigits.setOnCheckedChangeListener(listener);
		checkSpecials.setOnCheckedChangeListener(listener);
		
		spinnerLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				generatePassword();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Position DEF_LENGTH-MIN_LENGTH = 3 selects "8". generatePassword is also called directly
		// below, so a password appears whether or not the selection callback fires.
		spinnerLength.setSelection(DEF_LENGTH-MIN_LENGTH);
		
		generatePassword();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the view inflates fresh widgets, so checkbox states return to their layout
        // defaults and a new password replaces the one shown.
        configureView();
     }

	protected void generatePassword() {
		// Lowercase letters are always in the pool. With all three boxes checked it holds
		// 26+26+10+18 = 80 characters.
		List<Character> list = new ArrayList<Character>();
		addLowercaseLetters(list);
		if(checkMixed.isChecked()) {
			addUppercaseLetters(list);
		}
		if(checkDigits.isChecked()) {
			addDigits(list);
		}
		if(checkSpecials.isChecked()) {
			addSpecialChars(list);
		}
		
		int len = spinnerLength.getSelectedItemPosition()+MIN_LENGTH;
		String pass =	makePassword(list,len);
		
		// Only the classes whose boxes are checked are tested. With none checked, the first draw
		// is kept; otherwise draws repeat until, for example with digits on, at least one of the
		// len characters is a digit.
		while(!testPassword(pass,checkDigits.isChecked(),checkSpecials.isChecked(),checkMixed.isChecked()))
			pass = makePassword(list,len);
				
		passwordField.setText(pass);
	}
	
	private String makePassword(List<Character> chars,int len) {
		Random r = new SecureRandom();
		StringBuffer sb = new StringBuffer(len);
		for(int i=0;i<len;i++) {
			// Each position takes a uniform index from 0 to size-1, so characters may repeat.
			sb.append(chars.get(r.nextInt(chars.size())));
		}
		return sb.toString();
	}

	/**
	 * Classifies by ASCII range: anything outside a-z, A-Z and 0-9 counts as special. Mixed case
	 * needs at least one lowercase and one uppercase letter.
	 */
	private boolean testPassword(String password,boolean requireDigit,boolean requireSpecial,boolean requireMixed) {
		int cntLower=0,cntUpper=0,cntDigit=0,cntSpecial=0;
		for(int i=0;i<password.length();i++) {
			char c=password.charAt(i);
			if('a'<=c && c<='z') 
				cntLower++;
			else if('A'<=c && c<='Z') 
				cntUpper++;
			else if('0'<=c && c<='9') 
				cntDigit++;
			else 
				cntSpecial++;
		}
		if(requireMixed && (cntLower==0 || cntUpper==0))
			return false;
		if(requireSpecial && cntSpecial==0)
			return false;
		if(requireDigit && cntDigit==0)
			return false;
		return true;
	}
	
	private void addLowercaseLetters(List<Character> chars) {
		for(char c='a';c<='z';c++){
			chars.add(c);
		}		
	}
	
	private void addUppercaseLetters(List<Character> chars) {
		for(char c='A';c<='Z';c++){
			chars.add(c);
		}		
	}
	
	private void addDigits(List<Character> chars) {
		for(char c='0';c<='9';c++){
			chars.add(c);
		}		
	}
	
	private void addSpecialChars(List<Character> chars) {
		// '!' through '/' are the 15 ASCII characters 33 to 47. With '[', ']' and '_' the special
		// set has 18 entries.
		for(char c='!';c<'0';c++){
			chars.add(c);
		}	
		chars.add('[');
		chars.add(']');
		chars.add('_');
	}
}
