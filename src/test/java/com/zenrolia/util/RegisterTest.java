/*
 * Checks under Robolectric that Register.isKeyValid refuses a wrong numeric key, a key with
 * letters and a dash, and an empty key, once a user name has been stored through Prefs.
 */
package com.zenrolia.util;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.zenrolia.secret.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Test
	public void wrongOrNonNumericKeyIsRefused() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Prefs.setUserName(act, "Jane Doe");
		assertFalse(Register.isKeyValid("1234567890", act));
		assertFalse(Register.isKeyValid("12AB-34", act));
		assertFalse(Register.isKeyValid("", act));
	}
}
