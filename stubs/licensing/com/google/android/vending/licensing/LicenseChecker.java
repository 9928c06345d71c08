// Stand-in for the Google Play licensing client's LicenseChecker: the licensing service can't be had, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/** Always refuses: there is no licensing service to ask. */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public void onDestroy() {
	}

}
