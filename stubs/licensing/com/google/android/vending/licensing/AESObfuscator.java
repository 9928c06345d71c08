// Stand-in for the Google Play licensing client's AESObfuscator.
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}

}
