/*
 * Checks the password generator screen: the first password is eight lowercase letters, and with
 * the first length choice every ticked character class appears in each new password.
 */
package com.zenrolia.secret;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenPasswordActivityTest {
	@Test
	public void everyCheckedClassAppearsAtTheChosenLength() {
		GenPasswordActivity act = Robolectric.buildActivity(GenPasswordActivity.class).setup().get();
		TextView pw = act.findViewById(R.id.passwordField);
		assertTrue(pw.getText().toString().matches("[a-z]{8}"));
		((Spinner) act.findViewById(R.id.spinnerPasswordLength)).setSelection(0);
		int[] boxes = {R.id.checkDigits, R.id.checkSpecial, R.id.checkMixedCase};
		String[] classes = {"0-9", "!-/\\[\\]_", "A-Z"};
		String need = "", chars = "a-z";
		for (int i = 0; i < 3; i++) {
			((CheckBox) act.findViewById(boxes[i])).setChecked(true);
			// Each class adds a lookahead such as (?=.*[0-9]), which needs at least one character
			// of that class, and joins the allowed set; spinner position 0 gives five characters.
			need += "(?=.*[" + classes[i] + "])";
			chars += classes[i];
			// Twenty tries per step make it unlikely that a missing class goes unnoticed by
			// chance.
			for (int n = 0; n < 20; n++) {
				act.findViewById(R.id.newButton).performClick();
				String p = pw.getText().toString();
				assertTrue(p, p.matches(need + "[" + chars + "]{5}"));
			}
		}
	}
}
