/*
 * Decides whether the app is registered and, if it is not, runs a Play licensing check that can
 * lead to a nag dialog. A key is a decimal long. isKeyValid compacts account name, program and
 * version, hashes them with crc, and compares the result with the serial unscrambled by decrypt.
 * The public showNag stops for beta builds or a valid key; otherwise it passes a checker from
 * createLicenseChecker to checkGoogleLicense. A NOT_LICENSED answer reaches the private showNag as
 * a Handler message with arg1 1, and that method paces the dialog with a counter kept in Prefs.
 */
package com.zenrolia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenrolia.secret.PasswordActivity;
import com.zenrolia.secret.Prefs;
import com.zenrolia.secret.R;
import com.zenrolia.secret.RegisterActivity;

import java.lang.reflect.Method;

public class Register {
	
	public static final String googleStoreURL="market://details?id=com.zenrolia.secret";
	public static final String program = "Secret! Android";
	public static final String version = "1";
	
	// Is this a google export?
	public static final boolean isForGoogleStore = false;

	public static boolean noNag;
	
	private static boolean isGoogleLicenseChecked;

	// -------------------------------------------------------------------------

	private static final String BASE64_PUBLIC_KEY = 
			"YOUR_BASE64_PUBLIC_KEY";
	
	private static final byte[] SALT = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0
	};

	/**
	 * Its ServerManagedPolicy stores responses encrypted with SALT, this package's name and the
	 * device's ANDROID_ID, so the cached data belongs to this device and package.
	 */
	public static LicenseChecker createLicenseChecker(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new LicenseChecker(
				ctx, new ServerManagedPolicy(ctx,
						new AESObfuscator(SALT, Register.class.getPackage().getName(), androidId)),
				BASE64_PUBLIC_KEY 
				);		
	}

	private static void checkGoogleLicense(final Activity act, LicenseChecker checker) {
		// The no-argument Handler binds to the calling thread's Looper, so the nag dialog runs on
		// that thread rather than on the thread that invokes the callback.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					Register.showNag(act);
				}
				super.handleMessage(msg);
			}
		};
	    LicenseCheckerCallback licenseCheckerCallback = new MyLicenseCheckerCallback(act,handler); 
	    checker.checkAccess(licenseCheckerCallback);
	    isGoogleLicenseChecked = true;
	}
	
    /**
     * Both result methods return at once if the activity is finishing. allow only sets noNag, and
     * only a NOT_LICENSED refusal reaches the UI, through the handler.
     */
    public static class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		private final Activity act;

		private final Handler uihandler;

		public MyLicenseCheckerCallback(Activity act, Handler uihandler) {
			this.act = act;
			this.uihandler = uihandler;
		}

		public void allow(int policyReason) {
	        if (act.isFinishing()) {
	            // Don't update UI if Activity is finishing.
	            return;
	        }
	        Log.v(Util.TAG, "License OK");
	        noNag = true;
	    }

	    public void dontAllow(int policyReason) {
	        if (act.isFinishing()) {
	            // Don't update UI if Activity is finishing.
	            return;
	        }
	        Log.v(Util.TAG, "No valid license found");
	        // Other refusal reasons, such as a retry, are only logged.
	        switch (policyReason) {
	        case com.google.android.vending.licensing.Policy.NOT_LICENSED:
	    		Message msg = Message.obtain();
	    		msg.arg1=1;
	    		uihandler.sendMessage(msg);
	    		break;
	        }
	    }

	    public void applicationError(int errorCode) {
	        // This is a polite way of saying the developer made a mistake
	        // while setting up or calling the license checker library.
	        Log.e(Util.TAG, "License check application error " + errorCode);
	    }
	}

	public static boolean isRegistered(Activity act) {
		return isKeyValid(Prefs.getRegKey(act),act);
	}

	public static String getAccountName(Activity act) {
		String name="";
		try {
			// The class is loaded by name, so any failure here gives an empty name instead of an
			// exception.
			Class<?> cls = Class.forName("com.zenrolia.util.UserData");
			Method method= cls.getMethod("getAccountName", Activity.class);
			name = (String)method.invoke(null, act);
		} catch(Exception e) {
		}
		return name;
	}
	
	public static String getDeviceName(Activity act) {
		android.provider.Settings.System.getString(act.getContentResolver(), "android.os.Build.DEVICE");
		return Build.MODEL;
	}

	public static void showNag(Activity act, LicenseChecker checker) {
		if (PasswordActivity.BETA) return;
		if (isKeyValid(Prefs.getRegKey(act),act)) {
			return;
		}
		if (checker != null) {
			checkGoogleLicense(act, checker);
		}
		
	}
	private static void showNag(final Activity act) {
		// The counter rises on each refusal. The dialog shows at 5, 10 and 15, then at each
		// multiple of 3 from 21 to 48, then every time from 50 on.
		int nag = Prefs.getRegNag(act) + 1;
		Prefs.setRegNag(act, nag);

		boolean doNag = false;
		if (nag < 20) {
			if (nag % 5 == 0) {
				doNag = true; // once all 5 times
			}
		} else if (nag < 50) {
			if (nag % 3 == 0) {
				doNag = true; // once all 3 times
			}
		} else {
			doNag = true;
		}
		if (doNag) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(act);
			dialog.setMessage(R.string.regnag).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
			// Beyond 150 refusals the registration screen opens as well as the dialog.
			if (nag > 150) {
				act.startActivity(new Intent(act, RegisterActivity.class));
			}
		}
	}

	/**
	 * checks if given key is valid, key should be a String representing a long
	 * value
	 * 
	 * @param key
	 */
	public static boolean isKeyValid(String key, Activity act) {
		// Beta and pre-activation accept any key, even null; otherwise an empty or non-numeric key
		// fails.
		if (isPreActivated()) return true;
		if (PasswordActivity.BETA) return true;
		if (key==null || key.length()==0) return false;
		String accountName = getAccountName(act);
		// With no account name, the user name stored in Prefs is used.
		if (accountName.length()==0) {
			accountName = Prefs.getUserName(act);
		}
		long keyvalue = 0;
		try {
			keyvalue = Long.parseLong(key);
		} catch (NumberFormatException e) {
			Log.e(Util.TAG, "Invalid key: " + key);
			return false;
		}
		boolean b = isRegistered(accountName, program, version, keyvalue);

		// A second attempt appends "@gmail.com", which compactstr turns into GMAILCOM after the
		// name.
		if (!b) {
			b = isRegistered(accountName + "@gmail.com", program, version, keyvalue);
		}
		return b;
	}

	private static boolean isRegistered(String name, String program,
			String version, long serial) {

		// For example, name "ab.c" becomes "ABCSECRETANDROID1" before hashing.
		long crc1 = crc(compactstr(name + program + version));
		long crc2 = decrypt(serial, version);
		return crc1 == crc2;
	}

	private static String compactstr(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= 'a' && ch <= 'z')
				ch = Character.toUpperCase(ch);
			// Letters are uppercased and only A to Z and 0 to 9 are kept, so punctuation and
			// spaces never affect the hash.
			if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes a serial number using the given version
	 */
	private static long decrypt(long serial, String version) {
		long a = crc(version);
		long r = shift(serial) ^ RNG(a);
		return r;
	}

	private static long shift(long a) {
		// For a 32-bit value this rotates left by one: 0x80000001 gives 0x100000003, masked to 3.
		a = (a << 1) | (a >> (31)); // rotieren
		return a & 0xFFFFFFFFL; // keep lower 32 bits
	}

	private static long crc(String pstring) {
		byte[] a = pstring.getBytes();
		long r = 0;
		for (int i = 0; i < a.length; i++) {
			// Each byte maps into 0 to 127, so the seed h plus i is never negative and Java's %
			// stays non-negative in RNG.
			long h = abs(a[i]);
			// shift masks to 32 bits, and h and RNG are smaller, so r never exceeds 32 bits.
			r = shift(r) ^ h ^ RNG(h + i);
		}
		return r;
	}

	private static long RNG(long seed) {
		// Three linear congruential steps, each reduced modulo 259200. For seed 0 the steps give
		// 54773, then 55966, then 21579.
		return (((seed * 7141 + 54773) % 259200 * 7141 + 54773) % 259200
				* 7141 + 54773) % 259200;
	}

	private static int abs(byte b) {
		// ~b equals minus b minus one, so -1 becomes 0 and -128 becomes 127.
		if (b < 0)
			return ~b;
		return b;
	}

	public static boolean isPreActivated() {
		return false;
	}
	
}
