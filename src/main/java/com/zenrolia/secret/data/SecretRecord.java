/*
 * Holds one secret entry: a title, a category, a bit set of flags, and two byte arrays holding an
 * encrypted password check value and the encrypted text, plus in-memory status flags. setText and
 * getText go through Crypt, and canDecrypt compares the stored check value with one freshly
 * computed from the given password. toJSON and fromJSON convert the record to and from a JSON
 * object, using Base64 for the byte arrays. The two write methods export the record into a
 * "secret" folder on external storage.
 */
package com.zenrolia.secret.data;

import android.os.Environment;
import android.util.Log;

import com.google.android.vending.licensing.util.Base64;
import com.zenrolia.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecretRecord {
	
	private static final String TAG = "SecretRecord";
	
	private static final String RECORDID="recordid";
	private static final String TITLE="title";
	private static final String CATEGORY="category";
	private static final String ENCRPASSWD="encrpasswd";
	private static final String ENCRTEXT="encrtext";
	private static final String READONLY="readonly";
	private static final String TANFLAG="tanflag";
	private static final String PARAFLAG="paraflag";
	/**
	 * toJSON always writes this key as 1, and fromJSON never reads it back.
	 */
	private static final String ALGORITHM = "algorithm";
	// non stored values
	private static final String MODIFIED="modified";
	private static final String DELETED="deleted";
	private static final String INITIAL="initial";
		
	private int id; 
	private String title; 
	private String category; 
	/**
	 * Bit set with 0x01 for read-only, 0x02 for TAN and 0x08 for para, so a read-only TAN record
	 * has flags 3.
	 */
	private int flags;
	private byte[] encrpasswd; 
	private byte[] encrtext;

	/**
	 * These status values are set only from the initial, modified and deleted keys in fromJSON,
	 * and toJSON never writes them.
	 */
	private boolean modified = false;
	private boolean deleted = false;
	private boolean initial = false;
	
	private final int readonlyflag = 0x01;
	private final int tanflag = 0x02;
	private final int paraflag = 0x08;
	

	public SecretRecord(){
	}
	
	public SecretRecord (String title, String category){
		setTitle(title);
		setCategory(category);
	}
	
	public void setTitle(String title){ this.title = title; }
	/**
	 * A null title is returned as "", so equalsData treats null and empty as the same.
	 */
	public String getTitle() { return title!=null ? title : ""; }
	
	public void setCategory(String category){ this.category = category; }
	public String getCategory() { return category!=null ? category : ""; }
	
	public void setFlags(int flags) { this.flags = flags; }
	public int getFlags() { return flags; }

	public boolean isReadonly() { return (flags & readonlyflag)!=0; }
	public void setReadonly(boolean ro) { if (ro) flags |= readonlyflag; else flags &= ~readonlyflag; }

	public boolean isTAN() { return (flags & tanflag)!=0; }	
	public void setTAN(boolean tan) { if (tan) flags |= tanflag; else flags &= ~tanflag; }

	public boolean isPara() { return (flags & paraflag)!=0; }	
	public void setPara(boolean b) { if (b) flags |= paraflag; else flags &= ~paraflag; }

	public void setEncrpasswd(byte[] encrpasswd){
		this.encrpasswd = encrpasswd;
	}

	public byte[] getEncrpasswd(){
		return encrpasswd;
	}
	
	public void setEncrtext (byte[] encrtext){
		this.encrtext = encrtext;
	}
	
	public byte[] getEncrtext(){
		return encrtext;
	}
	  
	public void setID(int id){
		// Zero and negative ids are rejected with an Error, but fromJSON assigns id directly
		// without this check.
		if (id<=0) throw new Error("Invalid id "+id);
		this.id = id;
	}
	
	public int getID() { return id; }
	
	/* Status flags */
	public boolean isNew(){
		return initial;
	}
	
	public boolean isModified(){
		return modified; 
	}
	
	public boolean isDeleted(){
		return deleted;
	}
	
	/* encode/decode text */
	public void setText(String text, String password){
		// The stored check value lets canDecrypt test a password later without decrypting the
		// text.
		setEncrpasswd(Crypt.encryptPassword(password));
		setEncrtext(Crypt.encrypt(text, password));
	}
	
	public String getText(String password){
		// Returns "" when either array is missing or the password check fails, so an empty result
		// does not tell a wrong password apart from an empty text.
		if (encrpasswd!=null && encrtext!=null && canDecrypt(password)){
			return Crypt.decrypt(encrtext, password);
		}
		return "";
	}
	
	public boolean canDecrypt(String password){
		// When no check value is stored, any password is accepted.
		if (encrpasswd==null) return true;
		byte[] epw = Crypt.encryptPassword(password);
		return Arrays.equals(encrpasswd, epw);
	}
	
	/** serialization to JSON object */
	public JSONObject toJSON() {
		JSONObject res = new JSONObject();
		try {
			res.put(RECORDID,id);
			res.put(TITLE,title);
			if (category!=null) res.put(CATEGORY,category);
			// Each flag bit is written as its own boolean, and the byte arrays are written as
			// Base64 strings only when present.
			res.put(READONLY,(flags & readonlyflag)!=0);
			res.put(TANFLAG,(flags & tanflag)!=0);
			res.put(PARAFLAG,(flags & paraflag)!=0);
			res.put(ALGORITHM, 1);
			if (encrpasswd!=null) res.put(ENCRPASSWD,Base64.encode(encrpasswd));
			if (encrtext!=null) res.put(ENCRTEXT,Base64.encode(encrtext));
		} catch (Exception e) {
			// On failure the error is logged and the partly filled object is still returned.
			Log.e(TAG, SecretRecord.class.getSimpleName(), e);
		} 
		return res;
	}
	
	/** restore from JSON object. */
	public void fromJSON (JSONObject inp){
		try {
			if (inp.has(RECORDID)) id = inp.getInt(RECORDID);
			if (inp.has(TITLE)) title = inp.getString(TITLE);
			if (inp.has(CATEGORY)) category = inp.getString(CATEGORY);
			// Flags are cleared first so that bits missing from the input end up unset, while
			// other fields keep their old values when their keys are absent.
			flags = 0;
			if (inp.has(READONLY) && inp.getBoolean(READONLY)) flags |= readonlyflag;
			if (inp.has(TANFLAG) && inp.getBoolean(TANFLAG)) flags |= tanflag;
			if (inp.has(PARAFLAG) && inp.getBoolean(PARAFLAG)) flags |= paraflag;
			if (inp.has(INITIAL)) initial = inp.getBoolean(INITIAL);
			if (inp.has(MODIFIED)) modified = inp.getBoolean(MODIFIED);
			if (inp.has(DELETED)) deleted = inp.getBoolean(DELETED);
			if (inp.has(ENCRPASSWD)) encrpasswd = Base64.decode(inp.getString(ENCRPASSWD));
			if (inp.has(ENCRTEXT)) encrtext = Base64.decode(inp.getString(ENCRTEXT));
		} catch (Exception e) {
			Log.e(TAG, SecretRecord.class.getSimpleName(), e);
			// Any parse failure, such as a non-boolean flag or bad Base64, is logged and then
			// rethrown as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		} 
	}
	
	/** compare to other record based on stored data. ignores id and status values. */
	public boolean equalsData (SecretRecord other){
		if (!getTitle().equals(other.getTitle())) return false;
		if (!getCategory().equals(other.getCategory())) return false;
		if (isReadonly()!=other.isReadonly()) return false;
		if (isTAN()!=other.isTAN()) return false;
		if (isPara()!=other.isPara()) return false;
		// Compares the encrypted bytes, not the decrypted text.
		if (!Arrays.equals(encrpasswd, other.encrpasswd)) return false;
		if (!Arrays.equals(encrtext, other.encrtext)) return false;
		return true;
	}

	/** change password. */
	public void changePassword (String oldpasswd, String newpasswd){
		if (!canDecrypt(oldpasswd)) return;	// getText would give "" and the text would be lost
		// Decrypts with the old password and re-encrypts with the new one, which replaces both the
		// check value and the text.
		String txt = getText(oldpasswd);
		setText(txt,newpasswd);
	}
	
	/** write one record to a text file in the secret folder of the SD card. */
	public String writeTextFile(String password){
		try{
			File dir = Environment.getExternalStorageDirectory();
			if (!dir.exists()) throw new Exception("No SD card found");
			if (!dir.canWrite()) throw new Exception("SD card not writable");
			dir = new File(dir, "secret");
			dir.mkdir();
			// The characters colon, slash, backslash and exclamation mark are stripped, so a title
			// "Bank: PIN!" gives "Bank PIN.txt".
			String filename = (title + ".txt").replaceAll("[:/\\\\!]", "");
			File to = new File(dir, filename);
			to.createNewFile();
			Log.v("Secret","Saving record to " + to);
			FileOutputStream out = new FileOutputStream(to);
			// A wrong password writes an empty file, because getText then returns "".
			String record = getText(password);
			byte[] txtbytes = record.getBytes("UTF8");
			try{
				out.write(txtbytes);
			}finally{
				out.close();
			}
			return to.getPath();
		} catch (Exception e) {
			// Any failure, including missing or unwritable storage, is logged and reported as a
			// null return, while success returns the file path.
			Log.e(TAG, SecretDB.class.getSimpleName(), e);
		} 
		return null;
	}
	
	/** write as dat file with password. */
	public String writeDatFile(String mypass, String filpass){
		JSONObject jobj = new JSONObject();
		try{
			File dir = Environment.getExternalStorageDirectory();
			if (!dir.exists()) throw new Exception("No SD card found");
			if (!dir.canWrite()) throw new Exception("SD card not writable");
			dir = new File(dir, "secret");
			dir.mkdir();
			String filename = (title + ".dat").replaceAll("[:/\\\\!]", "");
			File to = new File(dir, filename);
			to.createNewFile();
			JSONArray jarr = new JSONArray();
			// The record is re-encrypted under the file password just long enough to serialize it
			// and is then switched back, so the file holds data readable with filpass while the
			// record keeps mypass.
			changePassword(mypass, filpass);
			jarr.put(toJSON());
			changePassword(filpass, mypass);
			// The single record is wrapped in a "records" array.
			jobj.put("records", jarr);
			FileOutputStream out = new FileOutputStream(to);
			// The JSON text goes through Util.escapeNonLatin1 and is then encoded as ISO-8859-1,
			// one byte per character.
			String record = Util.escapeNonLatin1(jobj.toString());
			byte[] txtbytes = record.getBytes("ISO8859_1");
			try{
				out.write(txtbytes);
			}finally{
				out.close();
			}
			return to.getPath();
		} catch (Exception e) {
			Log.e(TAG, SecretDB.class.getSimpleName(), e);
		} 
		return null;
	}

}
