/*
 * Returns the local part of the device's first Google account, or of the first account of any type
 * when no Google account exists. Everything from '@' on is cut. The result is empty below API 5 or
 * when there are no accounts.
 */
package com.zenrolia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Build;

public class UserData {

	public static String getAccountName(Activity act) {
		String accountName="";
		// The AccountManager calls sit in a nested class that is reached only behind this version
		// check.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR) { // API 5 , Android 2.0
			accountName = AccountManagerOnly20.getNameFromAccountManager(act);
		}
		int emailindex = accountName.indexOf('@');
		if (emailindex>=0) {
			accountName = accountName.substring(0,emailindex);
		}
		return accountName;
	}

	private static class AccountManagerOnly20 {
		private static String getNameFromAccountManager(Activity act) {
			AccountManager am = AccountManager.get(act);
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length==0) {
				// try without a filter
				accounts = am.getAccountsByType(null);
				if (accounts.length==0) {
					return "";
				}
			}
			return accounts[0].name;
		}
	}

}
