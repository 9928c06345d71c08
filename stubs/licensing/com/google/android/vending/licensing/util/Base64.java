// Stand-in for the Google Play licensing client's util.Base64: real Base64 through android.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {

	/** Encodes to a single line without line breaks. */
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/** Decodes; throws IllegalArgumentException on bad input. */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

}
