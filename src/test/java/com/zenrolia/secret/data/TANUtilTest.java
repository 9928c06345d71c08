/*
 * Drives TANUtil against a SecretDB opened on the Robolectric application. Each test stores a
 * record whose text is a TAN list. It then checks the list of unused TANs, the marking of used
 * ones with "*", the single-step undo and the info text after the blank line. stored() rereads the
 * record from the database to see what useTAN and undoTAN wrote back.
 */
package com.zenrolia.secret.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TANUtilTest {
	private final SecretDB db = new SecretDB(RuntimeEnvironment.getApplication()).open();
	private SecretRecord rec;

	private TANUtil tans(String text) {
		rec = new SecretRecord("Bank", "");
		rec.setText(text, "pw");
		// The id that addRecord returns is set on the record so stored() can fetch it again by id.
		rec.setID(db.addRecord(rec));
		return new TANUtil(db, rec, "pw");
	}

	private String stored() {
		return db.getRecord(rec.getID()).getText("pw");
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void undoesOnlyTheLastUseAndKeepsTheInfo() {
		TANUtil t = tans("11\n22*\n33\n44\n\nBank info\nline 2");
		// "22*" is already marked as used, so it is left out of the list.
		assertEquals("[11, 33, 44]", t.getList().toString());
		assertFalse(t.canUndo());
		// useTAN indexes the current unused list: 1 picks "33", then 0 picks "11", which leaves
		// only "44".
		t.useTAN(1);
		t.useTAN(0);
		assertTrue(t.canUndo());
		assertEquals("[44]", t.getList().toString());
		assertEquals("Bank info\nline 2", t.getInfo());
		t.undoTAN();
		assertFalse(t.canUndo());
		// Only the last use can be undone. The first undoTAN restores "11" and the second does
		// nothing, so "33*" stays in the stored text.
		t.undoTAN();
		assertEquals("11\n22*\n33*\n44\n\nBank info\nline 2", stored());
	}

	@Test
	public void listWithoutInfoKeepsNoInfo() {
		TANUtil t = tans("11\n22");
		t.useTAN(0);
		assertEquals("11*\n22", stored());
		assertEquals("", t.getInfo());
	}
}
