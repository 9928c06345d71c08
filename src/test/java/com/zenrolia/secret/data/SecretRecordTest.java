/*
 * Exercises SecretRecord under Robolectric. The tests cover a JSON round trip through toJSON and
 * fromJSON, show that changePassword with a wrong old password leaves the text readable with the
 * old one, and pin down which fields equalsData compares. The helper rec builds each record in
 * category "Bank" with its text set under the password "pw".
 */
package com.zenrolia.secret.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretRecordTest {
	private static SecretRecord rec(String title, String text) {
		SecretRecord r = new SecretRecord(title, "Bank");
		r.setText(text, "pw");
		return r;
	}

	@Test
	public void jsonRoundTripKeepsDataAndText() {
		SecretRecord r = rec("Card", "pin 1234");
		r.setID(7);
		r.setReadonly(true);
		r.setTAN(true);
		r.setPara(true);
		SecretRecord c = new SecretRecord();
		c.fromJSON(r.toJSON());
		// Comparing against r.getFlags() rather than a fixed number checks that the readonly, TAN
		// and paragraph flags survive the round trip without depending on how they are packed.
		assertEquals("7 Card Bank " + r.getFlags(), c.getID() + " " + c.getTitle() + " " + c.getCategory() + " " + c.getFlags());
		assertEquals("pin 1234", c.getText("pw"));
		// A record loaded from JSON that toJSON produced comes back marked neither new, modified
		// nor deleted.
		assertFalse(c.isNew() || c.isModified() || c.isDeleted());
	}

	@Test
	public void changePasswordFromAWrongPasswordKeepsTheText() {
		SecretRecord r = rec("Card", "pin 1234");
		r.changePassword("other", "new");
		assertEquals("pin 1234", r.getText("pw"));
	}

	@Test
	public void equalsDataIgnoresIdAndSyncFlags() throws Exception {
		SecretRecord a = rec("Card", "pin"), b = new SecretRecord();
		a.setID(1);
		// b gets a different recordid and all three sync flags set, yet it still equals a in data,
		// since equalsData skips the id and these flags.
		JSONObject j = a.toJSON().put("recordid", 2);
		b.fromJSON(j.put("modified", true).put("deleted", true).put("initial", true));
		assertTrue(b.isModified() && b.isDeleted() && b.isNew());
		assertTrue(a.equalsData(b));
		assertFalse(a.equalsData(rec("Card", "pin2")));
		assertFalse(a.equalsData(rec("Card2", "pin")));
		// The readonly and TAN flags do count, so flipping either one breaks equality.
		b.setReadonly(true);
		assertFalse(a.equalsData(b));
		b.setReadonly(false);
		b.setTAN(true);
		assertFalse(a.equalsData(b));
	}
}
