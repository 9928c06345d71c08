/*
 * Stores encrypted secret records in a single SQLite table and keeps in memory the passwords the
 * user has entered, so records can be decrypted for searching, password changes and imports.
 * open() must run before any other database method, because it creates the helper and the writable
 * handle that every query uses. Reads turn cursor rows into SecretRecord objects through
 * setFromCursor, and writes turn records back into column values through getValues. Whole-database
 * exports go to JSON, written as Latin-1 bytes to external storage or a URI. Imports read that
 * same format back, or turn a .txt file into one record.
 */
package com.zenrolia.secret.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.zenrolia.secret.Prefs;
import com.zenrolia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretDB {

    /**
     * One search hit. id is the matching record's _id, displaytext is the styled line shown for
     * it, and selstart/sellength mark the match within the decrypted text. For hits in the title
     * they stay 0.
     */
    public static class SearchResult {
        public int id;
        public Spannable displaytext;
        public int selstart;
        public int sellength;
    }

    private static final String TAG = "Secret";

    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE = "secret";
    private static final int DATABASE_VERSION = 1;

    private static final String TITLE = "title";
    private static final String CATEGORY = "category";
    private static final String FLAGS = "flags";
    private static final String ENCRPASSWD = "encrpasswd";
    private static final String ENCRTEXT = "encrtext";

    /**
     * Column _id is the autoincrement key, and addRecordWithID is the only path that supplies it
     * explicitly.
     */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
                    + TITLE + " text not null,"
                    + CATEGORY + " text,"
                    + FLAGS + " integer,"
                    + ENCRPASSWD + " blob,"
                    + ENCRTEXT + " blob);";

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }


        /**
         * Any version bump drops the table and recreates it empty, so all stored records are lost
         * rather than migrated.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * Grows only inside getRecords and starts at 0; addRecord and the delete methods leave it
     * unchanged.
     */
    private int maxRecordID = 0;                // maximum record id in db
    /**
     * As a set, a password added twice is kept once, and iteration order is not the order of
     * entry.
     */
    private Set<String> passwords = new HashSet<String>();   // all passwords entered so far
    /**
     * Set by addPassword and used for newly created record text; it is null until a password is
     * added and again after resetPasswords.
     */
    private String currentpassword = null;

    public SecretDB(Context ctx) {
        this.mCtx = ctx;
    }


    /**
     * Must be called before any query; getWritableDatabase creates the table through onCreate when
     * the database does not exist yet.
     */
    public SecretDB open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the new row id as an int, or -1 when SQLiteDatabase.insert reports a failure; the
     * record's own id is not stored.
     */
    public int addRecord(SecretRecord record) {
        ContentValues initialValues = getValues(record);
        return (int) mDb.insert(DATABASE_TABLE,null, initialValues);
    }

    public void addRecordWithID(SecretRecord record) {
        ContentValues initialValues = getValues(record);
        // Supplying _id keeps ids taken from elsewhere; if that id already exists the insert fails
        // and is only logged.
        initialValues.put("_id", record.getID());       // no autoincrement
        if (mDb.insert(DATABASE_TABLE, null, initialValues) < 0) {
            Log.e(TAG, "Could not add record with id " + record.getID());
        }
    }

    /**
     * Returns null both when no row has that id and when the query throws.
     */
    public SecretRecord getRecord(int id) {
        Cursor record = null;
        SecretRecord result = null;
        try {
            record = mDb.query(true, DATABASE_TABLE, null,
                    "_id" + "=" + id, null,
                    null, null, null, null);
            if (record.getCount() > 0) {
                record.moveToFirst();
                result = new SecretRecord();
                setFromCursor(result, record);
            }
        } catch (SQLException e) {
            Log.e(TAG, SecretDB.class.getSimpleName(), e);
        } finally {
            if (record != null && !record.isClosed())
                record.close(); // close record
        }
        return result;
    }


    public List<String> getCategories() {
        Cursor record = null;
        List<String> result = new ArrayList<String>();
        try {
            // A distinct query on the category column, so each category appears once; null and
            // empty categories are dropped, and with no ORDER BY the list has no defined order.
            record = mDb.query(true, DATABASE_TABLE, new String[]{CATEGORY},
                    null, null,
                    null, null, null, null);

            int rowCount = record.getCount();
            record.moveToFirst();
            for (int i = 0; i < rowCount; ++i) {
                String cat = record.getString(record.getColumnIndexOrThrow(CATEGORY));
                if (cat != null && cat.length() != 0) {
                    result.add(cat);
                }
                record.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, SecretDB.class.getSimpleName(), e);
        } finally {
            if (record != null && !record.isClosed())
                record.close(); // close record
        }
        return result;
    }

    public List<SecretRecord> getRecords(String category) {
        Log.v(TAG, "getRecords started");
        Cursor record = null;
        List<SecretRecord> result = new ArrayList<SecretRecord>();
        String whereClause = null;
        String[] whereArgs = null;
        // A null category selects every record, while an empty string selects only records whose
        // category is empty.
        if (category != null) {
            whereClause = CATEGORY + "=?";
            whereArgs = new String[]{category};
        }
        try {
            record = mDb.query(true, DATABASE_TABLE, null,
                    whereClause, whereArgs,
                    null, null, TITLE, null);

            int rowCount = record.getCount();
            record.moveToFirst();

            for (int i = 0; i < rowCount; ++i) {
                SecretRecord sr = new SecretRecord();
                setFromCursor(sr, record);
                // For example, rows with ids 3, 9 and 5 leave maxRecordID at 9 unless it was
                // already higher.
                if (maxRecordID < sr.getID()) maxRecordID = sr.getID();
                result.add(sr);
                record.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, SecretDB.class.getSimpleName(), e);
        } finally {
            if (record != null && !record.isClosed())
                record.close(); // close record
        }
        Log.v(TAG, "getRecords finished");
        return result;
    }

    public int getRecordCount(String category) {
        int result = 0;
        Cursor record = null;
        String whereClause = null;
        String[] whereArgs = null;
        if (category != null) {
            whereClause = CATEGORY + "=?";
            whereArgs = new String[]{category};
        }
        try {
            // _id is unique, so the distinct query returns one row per record and the count equals
            // the number of matching records.
            record = mDb.query(true, DATABASE_TABLE, new String[]{"_id"},
                    whereClause, whereArgs,
                    null, null, null, null);

            result = record.getCount();
        } catch (SQLException e) {
            Log.e(TAG, SecretDB.class.getSimpleName(), e);
        } finally {
            if (record != null && !record.isClosed())
                record.close(); // close record
        }
        return result;
    }

    private void setFromCursor(SecretRecord sr, Cursor record) {
        sr.setID(record.getInt(record.getColumnIndexOrThrow("_id")));
        sr.setTitle(record.getString(record.getColumnIndexOrThrow(TITLE)));
        sr.setCategory(record.getString(record.getColumnIndexOrThrow(CATEGORY)));
        sr.setFlags(record.getInt(record.getColumnIndexOrThrow(FLAGS)));
        sr.setEncrpasswd(record.getBlob(record.getColumnIndexOrThrow(ENCRPASSWD)));
        sr.setEncrtext(record.getBlob(record.getColumnIndexOrThrow(ENCRTEXT)));
    }

    public void deleteRecord(int id) {
        mDb.delete(DATABASE_TABLE, "_id" + "=" + id, null);
    }

    public void deleteRecords(String category) {
        // Unlike getRecords, an empty category here deletes every record, not just those with an
        // empty category.
        if (category == null || category.length() == 0) {
            mDb.delete(DATABASE_TABLE, null, null);
        } else {
            mDb.delete(DATABASE_TABLE, CATEGORY + "=?", new String[]{category});
        }
    }

    public void updateRecord(SecretRecord sr) {
        ContentValues initialValues = getValues(sr);
        // Every column except _id is overwritten; a record with no matching row only produces a
        // log entry.
        int numrec = mDb.update(DATABASE_TABLE, initialValues, "_id=" + sr.getID(), null);
        if (numrec == 0) {
            Log.e(TAG, "Could not update record " + sr.getID() + " (id not found)");
        }
    }

    public boolean isInitial() {
        return getRecordCount(null) == 0;
    }

    // utility function
    private ContentValues getValues(SecretRecord sr) {
        ContentValues result = new ContentValues();
        result.put(TITLE, sr.getTitle());
        result.put(CATEGORY, sr.getCategory());
        result.put(FLAGS, sr.getFlags());
        result.put(ENCRPASSWD, sr.getEncrpasswd());
        result.put(ENCRTEXT, sr.getEncrtext());
        return result;
    }

    public void addPassword(String s) {
        // The newest password becomes the current one even if it was already in the set.
        currentpassword = s;
        passwords.add(s);
    }

    public void resetPasswords() {
        passwords = new HashSet<String>();
        currentpassword = null;
    }

    public int createDefaultRecord(String title) {
        SecretRecord record = new SecretRecord();
        record.setTitle(title);
        // The empty text is set with the current password, which is still null if no password has
        // been added.
        record.setText("", currentpassword);
        return addRecord(record);
    }

    public boolean isPasswordOK(String passwd) {
        Log.v(TAG, "isPasswordOK started");
        // check if the encrypted password matches the one stored with any record
        byte[] encrpasswd = Crypt.encryptPassword(passwd);
        boolean result = false;
        Cursor record = null;
        try {
            // Any record whose stored blob equals the encrypted input makes the password valid.
            // Rows with a null blob are skipped, and an empty table gives false.
            record = mDb.query(true, DATABASE_TABLE, new String[]{ENCRPASSWD},
                    null, null,
                    null, null, TITLE, null);

            int rowCount = record.getCount();
            record.moveToFirst();

            for (int i = 0; i < rowCount; ++i) {
                byte[] pwd = record.getBlob(record.getColumnIndexOrThrow(ENCRPASSWD));
                if (pwd != null) {
                    if (Arrays.equals(pwd, encrpasswd)) {
                        result = true;
                        break;
                    }
                }
                record.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, SecretDB.class.getSimpleName(), e);
        } finally {
            if (record != null) record.close();
            Log.v(TAG, "isPasswordOK finished");
        }
        return result;
    }

    /**
     * Yields one result for each title match, plus one for every non-overlapping match in the
     * decrypted text, for each record of the category in title order. Records that no known
     * password opens contribute only title hits.
     */
    public List<SearchResult> search(String text, String category) {

        // Matching is case-insensitive because both sides are lowered.
        String lowerCaseSearchText = text.toLowerCase();
        List<SearchResult> result = new ArrayList<SearchResult>();
        List<SecretRecord> records = getRecords(category);
        for (SecretRecord record : records) {
            // search title first
            int foundindex = record.getTitle().toLowerCase().indexOf(lowerCaseSearchText);
            if (foundindex >= 0) {
                SearchResult sr = new SearchResult();
                sr.id = record.getID();
                SpannableStringBuilder lb = new SpannableStringBuilder();
                sr.displaytext = lb;
                lb.append(record.getTitle() + ": ");
                lb.setSpan(new StyleSpan(Typeface.ITALIC), 0, lb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The index found in the lowered title is applied to the builder, which starts
                // with the title at position 0.
                lb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), foundindex, foundindex + lowerCaseSearchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String decpass = findPasswordForRecord(record);
                if (decpass != null) {
                    String decrec = record.getText(decpass);
                    if (record.isTAN()) {
                        // For TAN records, the string from TANUtil.getInfo replaces the raw text
                        // both here and in the text search below.
                        decrec = (new TANUtil(this, record, decpass)).getInfo();
                    }
                    // Shows at most the first 60 characters of the text, with line breaks and tabs
                    // turned into spaces so the hit stays on one line.
                    lb.append(decrec.substring(0, Math.min(60, decrec.length())).replaceAll("[\r\n\t]", " "));
                }
                result.add(sr);
            }

            // The text is decrypted again here, so a record that matches in both its title and its
            // text yields separate results.
            String decpass = findPasswordForRecord(record);
            if (decpass != null) {
                String decrec = record.getText(decpass);
                if (record.isTAN()) {
                    decrec = (new TANUtil(this, record, decpass)).getInfo();
                }

                String lowerrec = decrec.toLowerCase();

                foundindex = lowerrec.indexOf(lowerCaseSearchText);

                while (foundindex >= 0) {
                    SearchResult sr = new SearchResult();
                    sr.id = record.getID();
                    sr.selstart = foundindex;
                    sr.sellength = lowerCaseSearchText.length();
                    SpannableStringBuilder lb = new SpannableStringBuilder();
                    lb.append(record.getTitle() + ": ");
                    lb.setSpan(new StyleSpan(Typeface.ITALIC), 0, lb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int offset = 10;
                    String outrec;
                    // The snippet shows 10 characters before the match and up to 50 from it. A
                    // match at 25 takes decrec[15, 75) and is bolded 10 characters after the title
                    // prefix. A match at 4 takes decrec[0, 60) and is bolded at 4.
                    if (foundindex > 10) {
                        outrec = decrec.substring(foundindex - 10, Math.min(foundindex + 50, decrec.length()));
                    } else {
                        outrec = decrec.substring(0, Math.min(60, decrec.length()));
                        offset = foundindex;
                    }
                    offset += lb.length();
                    lb.append(outrec.replaceAll("[\r\n\t]", " "));
                    // The bold length is capped at the snippet's length.
                    lb.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + Math.min(lowerCaseSearchText.length(), outrec.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sr.displaytext = lb;
                    result.add(sr);
                    // Searching resumes after the end of this match, so overlapping occurrences
                    // are not reported: "aa" in "aaa" gives one hit.
                    foundindex = lowerrec.indexOf(lowerCaseSearchText, foundindex + lowerCaseSearchText.length());
                }
            }
        }
        return result;
    }

    // JSON methods
    public JSONObject toJSON() {
        // Builds {"records": [...]} with every record in title order. An exception is logged, and
        // whatever was built so far is returned.
        JSONObject result = new JSONObject();
        try {
            JSONArray jrecords = new JSONArray();
            for (SecretRecord sr : getRecords(null)) {
                jrecords.put(sr.toJSON());
            }
            result.put("records", jrecords);
        } catch (Exception e) {
            Log.e(TAG, SecretDB.class.getSimpleName(), e);
        }
        return result;
    }

    private int setJSON(JSONObject json, boolean replace) throws JSONException {
        int result = 0;
        // With replace set, every row is removed first, so no imported record can count as an
        // existing duplicate.
        if (replace) {
            deleteRecords(null);
        }

        // get existing records to prevent double entries
        List<SecretRecord> precords = getRecords(null);

        JSONArray jrecs = json.getJSONArray("records");
        for (int i = 0; i < jrecs.length(); ++i) {
            SecretRecord sr = new SecretRecord();
            sr.fromJSON(jrecs.getJSONObject(i));
            // Records whose data equals a row present before the import are skipped; accepted ones
            // go through addRecord and receive new ids.
            if (!containsRecord(sr, precords)) {
                Log.v(TAG, "Importing record encr length " + sr.getEncrtext().length);
                addRecord(sr);
                result++;
            }
        }
        return result;
    }

    /*  applies deleted, modified and new records from the given JSON to this database
     */
    public int updateFromJSON(JSONObject json) throws JSONException {
        int result = 0;
        JSONArray jrecs = json.getJSONArray("records");
        for (int i = 0; i < jrecs.length(); ++i) {
            SecretRecord sr = new SecretRecord();
            sr.fromJSON(jrecs.getJSONObject(i));
            // Flags are checked in the order deleted, modified, new, so only the first that
            // applies is acted on and records with none are skipped. The count includes operations
            // that matched no row.
            if (sr.isDeleted()) {
                deleteRecord(sr.getID());
                result++;
            } else if (sr.isModified()) {
                updateRecord(sr);
                result++;
            } else if (sr.isNew()) {
                // add with given id!
                addRecordWithID(sr);
                result++;
            }
        }
        return result;
    }

    // checks if record data exists in list
    private boolean containsRecord(SecretRecord sr, List<SecretRecord> records) {
        boolean result = false;
        for (SecretRecord rec : records) {
            // Compares with equalsData, so ids play no part in the match.
            if (sr.equalsData(rec)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /** Writes the database into given file
     */
    public void writeDatFile(String datname) throws Exception {
        File sdroot = Environment.getExternalStorageDirectory();
        if (!sdroot.exists()) {
            throw new Exception("No SD card found");
        } else if (!sdroot.canWrite())
            throw new Exception("SD card not writable");
        // The file goes into the root of external storage, and the output stream truncates any
        // existing content.
        File outfile = new File(sdroot.getAbsolutePath() + "/" + datname);
        Log.v(getClass().getSimpleName(), "Writing backup to " + outfile.getAbsolutePath());
        outfile.createNewFile();
        FileOutputStream output = new FileOutputStream(outfile);
        try {
            // Non-Latin-1 characters are escaped first so every character fits one ISO-8859-1
            // byte; readFile decodes with the same charset.
            output.write(Util.escapeNonLatin1(toJSON().toString()).getBytes("ISO8859_1"));
        } finally {
            output.close();
        }
    }

    public void backup() {
        // A backup URI from preferences takes priority; otherwise secret.dat in external storage
        // is written. Failures are only logged.
        Uri uri = Prefs.getBackupUri(mCtx);
        if (uri!=null) {
            writeBackup(uri);
        } else {
            try {
                writeDatFile("secret.dat");
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Cannot create backup", e);
            }
        }
    }

    public void writeBackup(Uri uri){
        Log.v(getClass().getSimpleName(), "Writing backup to " + uri);
        try {
            // Any error, including a missing descriptor, ends in the catch below and is logged
            // rather than thrown.
            ParcelFileDescriptor pfd = mCtx.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            try {
                fileOutputStream.write(Util.escapeNonLatin1(toJSON().toString()).getBytes("ISO8859_1"));
            } finally {
                // Let the document provider know you're done by closing the stream.
                fileOutputStream.close();
                pfd.close();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Cannot write backup to "+uri, e);
        }
    }

    public String getCurrentPassword() {
        return currentpassword;
    }

    public String findPasswordForRecord(SecretRecord sr) {
        for (String s : passwords) {
            // Returns the first password, in set iteration order, that canDecrypt accepts, or null
            // when none does.
            if (sr.canDecrypt(s)) return s;
        }
        return null;
    }

    /** Imports records from given file: a .txt file becomes one record, any other file is read as JSON
     *  and records not yet in the database are added.
     */
    public int readFile(File datfile, String newcategory) throws Exception {
            int dot = datfile.getName().lastIndexOf('.');
            // The extension check is case-insensitive: "notes.TXT" becomes a record titled
            // "notes", while a name without a dot is read as JSON.
            if (dot >= 0 && datfile.getName().substring(dot + 1).toLowerCase().equals("txt")) {
                Log.v(TAG, "Importing plain text file " + datfile);
                SecretRecord sr = new SecretRecord(datfile.getName().substring(0, dot), newcategory);
                sr.setText(Util.readFileWithGuessedEncoding(datfile), getCurrentPassword());
                addRecord(sr);
                return 1;
            }
        FileInputStream inputstream = new FileInputStream(datfile);
        byte[] datarray = new byte[(int) datfile.length()];
        try {
            int offset = 0;
            // read may return fewer bytes than requested, so it loops until the buffer is full or
            // the stream ends.
            while (offset < datarray.length) {
                int nread = inputstream.read(datarray, offset, datarray.length - offset);
                if (nread < 0) break;
                offset += nread;
            }
        } finally {
            inputstream.close();
        }
        String jsonstring = new String(datarray, "ISO8859_1");
        JSONObject json = new JSONObject(jsonstring);
        // Imported records are merged, never replacing existing rows, and the number actually
        // added is returned.
        return setJSON(json, false);
    }

    public int changePassword(String newpass, String category) {

        int result = 0;
        List<SecretRecord> records = getRecords(category);
        for (SecretRecord sr : records) {
            // Records whose password is unknown or already equal to newpass are left alone; the
            // result counts changed records.
            String passwd = findPasswordForRecord(sr);
            if (passwd != null) {
                if (!passwd.equals(newpass)) {
                    sr.changePassword(passwd, newpass);
                    updateRecord(sr);
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Reflects only the records loaded by getRecords calls so far.
     */
    public int getMaxRecordID() {
        return maxRecordID;
    }

    // add passwords packed into one string
    public void addPasswords(String packedstring) {
        // Splits on the \001 separator that getPasswords joins with; the last entry becomes the
        // current password.
        String stra[] = packedstring.split("\001");
        for (String s : stra) {
            addPassword(s);
        }
    }

    public String getPasswords() {
        return TextUtils.join("\001", passwords);
    }

    public void removeCategory(String category) {
        // Records are kept with an empty category, which getCategories then leaves out.
        renameCategory(category, "");
    }

    public void renameCategory(String oldname, String newname) {
        // A null oldname selects every record, because getRecords treats null as all categories.
        for (SecretRecord r:getRecords(oldname)) {
            r.setCategory(newname);
            updateRecord(r);
        }
    }
}
