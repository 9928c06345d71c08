/*
 * Checks the Crypt round trip: decryption ignores the letter case of the password, gives an empty
 * string under a wrong password, and keeps Cyrillic and Chinese text intact.
 */
package com.zenrolia.secret.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {
	@Test
	public void decryptsUnderAnyCaseOfThePasswordOnly() {
		byte[] e = Crypt.encrypt("pin 1234\nGrüße", "Secret7");
		assertEquals("pin 1234\nGrüße", Crypt.decrypt(e, "sECRET7"));
		assertEquals("", Crypt.decrypt(e, "Secret8"));
	}

	@Test
	public void keepsTextBeyondLatin1() {
		assertEquals("Пароль 密码", Crypt.decrypt(Crypt.encrypt("Пароль 密码", "pw"), "pw"));
	}
}
