/*
 * Reads and writes the app's settings and saved state in the default SharedPreferences, with one
 * static getter or setter per key, each fetching the shared store from the Context on every call.
 * Setters open an editor, put one or two values and commit synchronously, so a read right after
 * sees the new value. Besides plain values it keeps a space-separated history of hostport entries
 * with the latest first, a wrong-password counter, the last record id, position and selection, and
 * the backup document URI. Some settings are stored as strings and turned here into ints, platform
 * style ids or layout resources.
 */
package com.zenrolia.secret;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Provides methods to get and set the settings stored in SharedPreferences
 * (preferences menu)
 */
public class Prefs {

    public static int getTimeout(Context context) {
        // The value is stored as a string and parsed here; an unset key gives 0, and stored text
        // that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
                "timeout", "0"));
    }

    public static boolean getAutoClose(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "autoclose", true);
    }

    public static int getClearClipboardTimeout(Context context) {
        // Same string-to-int parse as getTimeout: unset yields 0, and non-numeric text throws
        // NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
                "clearclipboardtimeout", "0"));
    }

    public static String getAdditionalWordSeparators(Context context) {
        // Returns the stored text as is, or empty when unset; no splitting or checking happens
        // here.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "additionalwordseps", "");
    }

    public static boolean getOpenComplete(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "opencomplete", false);
    }

    public static boolean getNumKeyboard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("numkeyboard", false);
    }

    public static void setNumKeyboard(Context context, boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("numkeyboard", b);
        // commit writes synchronously and its boolean result is ignored, as in every other write
        // in this class.
        editor.commit();
    }

    public static void setHostPort(Context context, String hostport) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hostport", hostport);
        editor.commit();
    }

    public static String getHostPort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "hostport", "");
    }

    public static void setRegKey(Context context, String regKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regkey", regKey);
        editor.commit();
    }

    public static String getRegKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("regkey",
                "");
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", userName);
        editor.commit();
    }

    public static String getUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "username", "");
    }

    public static void setRegNag(Context context, int regNag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("regnag", regNag);
        editor.commit();
    }

    public static int getRegNag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("regnag", 0);
    }

    public static boolean getParseURLS(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("parseURLs", false);
    }

    public static void setParseURLS(Context context, boolean parse) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("parseURLs", parse);
        editor.commit();
    }

    /**
     * The last record id, position and selection all default to 0 when unset, so 0 is also what a
     * first launch reads.
     */
    public static int getLastRecordID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "lastrecordid", 0);
    }

    public static void setLastRecordID(Context context, int lastID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastrecordid", lastID);
        editor.commit();
    }

    public static int getLastRecordPosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "lastrecordpos", 0);
    }

    public static void setLastRecordPosition(Context context, int pos) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastrecordpos", pos);
        editor.commit();
    }

    public static void setLastRecordSel(Context context, int start, int end) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Start and end are put into one editor and committed together, so both keys are stored in
        // the same write.
        editor.putInt("lastrecordselstart", start);
        editor.putInt("lastrecordselend", end);
        editor.commit();
    }

    public static int getLastRecordSelStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "lastrecordselstart", 0);
    }

    public static int getLastRecordSelEnd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "lastrecordselend", 0);
    }

    public static String getCategory(Context context) {
        // Returns null, not an empty string, when no category has been stored, so callers can tell
        // an unset category apart.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("category", null);
    }

    public static void setCategory(Context context, String category) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("category", category);
        editor.commit();
    }

    public static String[] getHostPortHistory(Context context) {
        String hph = PreferenceManager.getDefaultSharedPreferences(context).getString("hostporthistory", "");
        // An empty history splits to a one-element array holding an empty string, not to an empty
        // array; split also drops trailing empty pieces, so a trailing space left by
        // addHostPortToHistory yields no extra entry.
        return hph.split(" ");
    }

    public static void clearHostPortHistory(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hostporthistory", "");
        editor.commit();
    }

    /**
     * Moves hostport to the front and drops any other copy of it, so entries stay unique and most
     * recent first. For example, stored "a b c" plus "b" becomes "b a c"; with an empty history
     * the single "" entry differs from "b" and is appended, giving "b " which reads back as just
     * "b".
     */
    public static void addHostPortToHistory(Context context, String hostport) {
        String[] hph = getHostPortHistory(context);
        StringBuffer result = new StringBuffer();
        result.append(hostport);
        for (String hh : hph) {
            // Skipping equal entries is what removes the duplicate; the comparison is exact and
            // case-sensitive.
            if (!hh.equals(hostport)) {
                result.append(" ");
                result.append(hh);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hostporthistory", result.toString());
        editor.commit();
    }

    /**
     * Maps a stored size string to a platform TextAppearance style: "2" means large, "1" medium,
     * anything else small. The style family depends on the running SDK: Holo styles from Ice Cream
     * Sandwich on, plain ones from Honeycomb, and Inverse variants below that. For example "1" on
     * an SDK 14 device returns TextAppearance_Holo_Medium.
     */
    @SuppressWarnings("deprecation")
    private static int getTextAppearance(Context context, String key, String def) {
        String size = PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (size.equals("2")) {
                return android.R.style.TextAppearance_Holo_Large;
            } else if (size.equals("1")) {
                return android.R.style.TextAppearance_Holo_Medium;
            } else {
                return android.R.style.TextAppearance_Holo_Small;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (size.equals("2")) {
                return android.R.style.TextAppearance_Large;
            } else if (size.equals("1")) {
                return android.R.style.TextAppearance_Medium;
            } else {
                return android.R.style.TextAppearance_Small;
            }
        } else {
            if (size.equals("2")) {
                return android.R.style.TextAppearance_Large_Inverse;
            } else if (size.equals("1")) {
                return android.R.style.TextAppearance_Medium_Inverse;
            } else {
                return android.R.style.TextAppearance_Small_Inverse;
            }

        }
    }

    public static int getTextAppearance(Context context) {
        // Reads the textFontSize key; unset gives "0", which falls through to the small style.
        return getTextAppearance(context, "textFontSize", "0");
    }

    public static boolean isFixedFont(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fixedfont", false);
    }

    /**
     * Chooses the list row layout from listFontSize: "2", which is also the default when unset,
     * gives R.layout.row, "1" gives rowmedium, and any other value gives rowsmall.
     */
    public static int getListRowResource(Context context) {
        String size = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "listFontSize", "2");
        if (size.equals("2")) {
            return R.layout.row;
        } else if (size.equals("1")) {
            return R.layout.rowmedium;
        } else {
            return R.layout.rowsmall;
        }
    }

    public static boolean isSmallListSize(Context context) {
        // True for every value except "2"; here an unset key counts as "1", so this returns true
        // when nothing is stored.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString(
                "listFontSize", "1").equals("2");
    }

    public static int getMaxInvalidPasswordCount(Context context) {
        // Reads the eraseData key, stored as a string, as an int; unset gives 0 and non-numeric
        // text throws NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
                "eraseData", "0"));
    }

    public static int getWrongPasswordCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "wrongPasswordCount", 0);
    }

    public static void incrementWrongPasswordCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the current count from the same prefs object and writes count + 1; on a fresh
        // install the first call stores 1.
        editor.putInt("wrongPasswordCount", prefs.getInt("wrongPasswordCount", 0) + 1);
        editor.commit();
    }

    public static void resetWrongPasswordCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("wrongPasswordCount", 0);
        editor.commit();
    }

    /**
     * Only two layouts here: "2" or an unset key gives searchresrow, and every other value,
     * including "1" and "0", gives searchresrowmedium.
     */
    public static int getSearchResRowResource(Context context) {
        String size = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "listFontSize", "2");
        if (size.equals("2")) {
            return R.layout.searchresrow;
        } else {
            return R.layout.searchresrowmedium;
        }
    }

    public static Uri getBackupUri(Context context) {
        // Returns null when no backup URI is stored, either never set or removed by
        // deleteBackupUri; otherwise the stored string is parsed back into a Uri.
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "backupuri", null);
        if (uri == null) {
            return null;
        } else {
            return Uri.parse(uri);
        }
    }

    public static boolean getBackup(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // This checkbox state is kept apart from the stored URI, so it can be true while
        // getBackupUri returns null.
        return p.getBoolean("setbackup", false);
    }

    public static void setBackupUri(Context context, Uri backupuri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // backupuri must be non-null, since toString is called on it; the string form is what
        // getBackupUri later parses.
        editor.putString("backupuri", backupuri.toString());
        editor.commit();
    }

    public static void deleteBackupUri(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key, rather than storing an empty string, makes getBackupUri return null
        // again.
        editor.remove("backupuri");
        editor.commit();
    }

}
