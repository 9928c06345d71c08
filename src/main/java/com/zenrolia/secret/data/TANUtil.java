/*
 * Treats a record's decrypted text as a list of TANs, one per line, up to the first blank line,
 * and keeps any text after that blank line as an info note. A used TAN is marked with a trailing
 * "*" instead of being deleted, and getList hides marked and empty lines. Every change rebuilds
 * the text, re-encrypts it with the same password, then calls updateRecord and backup on the
 * database. A single use can be undone because each instance remembers that TAN's position in the
 * full list.
 */
package com.zenrolia.secret.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TANUtil {

	private static final String TAG = "Secret.TANUtil";
	private static final String NEWLINE = "\n";
	private static final String TANMARKER = "*";

	private final SecretDB secretdb;
	private final SecretRecord rec; // record with TANs
	private final String password;

	/* last index of full list that was set to removed. -1 if no undo possible */
	private int lastTANfulllistind = -1;

	public TANUtil(SecretDB secretdb, SecretRecord rec, String password) {
		this.secretdb = secretdb;
		this.rec = rec;
		this.password = password;
	}

	public List<String> getList() {
		return getList(false);
	}

	/**
	 * With withRemoved true, marked and empty lines are kept so positions match the stored text,
	 * which useTAN and undoTAN rely on.
	 */
	private List<String> getList(boolean withRemoved) {
		List<String> result = new ArrayList<String>();
		String text = rec.getText(password);
		// remove info text
		int infoind = text.indexOf(NEWLINE + NEWLINE);
		if (infoind >= 0) {
			text = text.substring(0, infoind);
		}
		// parse
		int ind = 0;
		while (ind >= 0) {
			// Searching from ind + 1 skips the newline at ind, which begins every token after the
			// first and is then removed by trim; for example "A\nB*\nC" yields A, B* and C, and
			// getList() returns A and C.
			int ind2 = text.indexOf(NEWLINE, ind + 1);
			String token;
			if (ind2 < 0)
				token = text.substring(ind).trim();
			else
				token = text.substring(ind, ind2).trim();

			if (withRemoved || !isRemovedTAN(token)) {
				result.add(token.trim());
			}

			ind = ind2;
		}
		return result;
	}

	private void setList(List<String> list) {
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < list.size(); ii++) {
			String tan = list.get(ii);
			if (ii > 0)
				sb.append(NEWLINE);
			sb.append(tan);
		}
		// The info is read from the stored text before setText overwrites it, so the note survives
		// the rewrite.
		String info = getInfo();
		if (info.length() != 0) {
			sb.append(NEWLINE);
			sb.append(NEWLINE);
			sb.append(info);
		}
		rec.setText(sb.toString(), password);
		secretdb.updateRecord(rec);
		secretdb.backup();
	}

	/* info text at end of TAN list */
	public String getInfo() {
		String text = rec.getText(password);
		// info text follows the first blank line
		int infoind = text.indexOf(NEWLINE + NEWLINE);
		if (infoind >= 0) {
			// The + 2 skips both newlines of the blank line.
			return text.substring(infoind + 2);
		}
		return "";
	}

	public void setInfo(String info) {
		String text = rec.getText(password);
		int infoind = text.indexOf(NEWLINE + NEWLINE);
		if (infoind >= 0) {
			text = text.substring(0, infoind);
		}
		// An empty info removes the note together with its blank line.
		if (info.length() != 0) {
			text = text + NEWLINE + NEWLINE + info;
		}
		rec.setText(text, password);
		secretdb.updateRecord(rec);
		secretdb.backup();
	}

	public void useTAN(int index) {
		// index counts only unused TANs, matching positions in getList(); with A, B*, C, a call to
		// useTAN(1) skips B*, marks C and remembers full-list index 2.
		List<String> list = getList(true);
		for (int ii = 0; ii < list.size(); ii++) {
			String tan = list.get(ii);
			if (!isRemovedTAN(tan)) {
				if (index == 0) {
					list.set(ii, markTANRemoved(tan));
					lastTANfulllistind = ii;
					index = -1;
					break;
				} else {
					index--;
				}
			}
		}
		// An index beyond the last unused TAN leaves the text unchanged.
		if (index != -1) {
			Log.w(TAG, "useTAN index " + index + " not found");
			return;
		}
		setList(list);
	}

	public void undoTAN() {
		List<String> list = getList(true);
		if (lastTANfulllistind >= 0 && lastTANfulllistind < list.size()) {
			String tan = list.get(lastTANfulllistind);
			tan = unmarkTANRemoved(tan);
			list.set(lastTANfulllistind, tan);
			setList(list);
		} else {
			Log.w(TAG, "undoTAN not possible, last TAN index " + lastTANfulllistind);
		}
		// Undo is a single step, and the index is cleared whether or not it succeeded.
		lastTANfulllistind = -1;
	}

	public boolean canUndo() {
		return lastTANfulllistind >= 0;
	}

	private boolean isRemovedTAN(String tan) {
		// Empty lines count as removed, so blank lines never appear in getList().
		return tan.length() == 0 || tan.substring(tan.length() - 1).equals(TANMARKER);
	}

	private String markTANRemoved(String tan) {
		if (isRemovedTAN(tan))
			return tan;
		return tan + TANMARKER;
	}

	private String unmarkTANRemoved(String tan) {
		if (isRemovedTAN(tan))
			return tan.substring(0, tan.length() - 1);
		return tan;
	}

}
