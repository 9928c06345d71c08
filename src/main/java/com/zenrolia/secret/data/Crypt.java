/*
 * Encrypts and decrypts text with AES in CBC mode, keyed by the MD5 digest of the upper-cased
 * password. Text becomes bytes through text2bytes and gets one trailing zero before encryption;
 * decryption strips it and decodes with bytes2text. Cipher errors are logged and yield null, which
 * decrypt turns into an empty string.
 */
package com.zenrolia.secret.data;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
	private static final String TAG = "SecretDB";
	
	public static byte[] encrypt(String clear, String password)  {
		// Upper-casing first means passwords that differ only in letter case give the same key.
		byte [] rawkey=getRawKey(password.toUpperCase());		
		return encrypt(rawkey, addTrailingZero(text2bytes(clear)));
	}
	
	public static String decrypt(byte[] encrypted, String password)  {
		byte [] rawkey=getRawKey(password.toUpperCase());		
		byte[] barr = decrypt(rawkey, encrypted);
		// A wrong password or corrupt data usually fails the padding check in doFinal, so the
		// caller gets "" rather than an exception.
		if (barr == null)		// decryption failed
			return "";
		return bytes2text(removeTrailingZero(barr));
	}

	public static byte[] encryptPassword(String password) {
		// keeps ISO8859_1, so the stored password blobs still match
		return encrypt(getRawKey(password.toUpperCase()), addTrailingZero(string2bytes(password.toUpperCase())));
	}

	
	/**
	 * MD5 always yields 16 bytes, used as a 128-bit AES key.
	 */
	private static byte[] getRawKey(String key)  {
		byte[] keyb = string2bytes(key);
	    MessageDigest md;
	    byte[] thedigest= null;

		try {
			md = MessageDigest.getInstance("MD5");
		    md.update(keyb);
		    thedigest= md.digest();
		} 
		catch (Exception e) {
			Log.e(TAG, Crypt.class.getSimpleName()  , e);
		} 

		return thedigest;
	}

	private static byte[] encrypt(byte[] raw, byte[] clear)  {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES/CBC/PKCS7");
	    IvParameterSpec iv ;
		byte[] encrypted=null;

	    try {
	    	iv = new IvParameterSpec(new byte[16]);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			encrypted = cipher.doFinal(clear);
		} catch (Exception e) {
			Log.e(TAG, Crypt.class.getSimpleName()  , e);
		}
		return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted)  {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES/CBC/PKCS7");
	    IvParameterSpec iv ;
		byte[] decrypted=null;

	    try {
	    	iv = new IvParameterSpec(new byte[16]);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			decrypted = cipher.doFinal(encrypted);
		} catch (Exception e) {
			Log.e(TAG, Crypt.class.getSimpleName()  , e);
		}
		return decrypted;
	}

	private static String bytes2string(byte[] bytes) {
		String messageString = null;
		try {
			messageString = new String(bytes, "ISO8859_1");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, Crypt.class.getSimpleName()  , e);
		} 
		return messageString;
	}
	private static byte[] string2bytes(String s) {
		byte[] key = null;
		try {
			key = s.getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, Crypt.class.getSimpleName()  , e);
		}
		return key;
	}

	// Text that ISO8859_1 can hold keeps its bytes; any other text is stored as UTF8.
	private static byte[] text2bytes(String s) {
		if (Charset.forName("ISO8859_1").newEncoder().canEncode(s)) return string2bytes(s);
		return s.getBytes(Charset.forName("UTF8"));
	}

	private static String bytes2text(byte[] bytes) {
		try {
			// Example: "€" cannot be held by ISO8859_1, so it was stored as UTF8 bytes E2 82 AC,
			// which decode here and are returned; "é" was stored as the single byte E9, which is
			// malformed UTF8, so the catch falls through to ISO8859_1.
			String s = Charset.forName("UTF8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			// ISO text can also be valid UTF8: "Ã©" stored as C3 A9 decodes to "é", which
			// ISO8859_1 can hold, so it goes back to the ISO path and returns "Ã©".
			if (!Charset.forName("ISO8859_1").newEncoder().canEncode(s)) return s;
		} catch (CharacterCodingException e) {
			// not UTF8: ISO8859_1
		}
		return bytes2string(bytes);
	}

	// Remove trailing zero if any
	private static byte[] removeTrailingZero(byte[] ba) {
		byte[] res;
		// At most one zero byte is removed; empty input or a nonzero last byte is returned
		// unchanged.
		if (ba.length == 0 || ba[ba.length-1] != 0) {
			return ba;
		}
		res = new byte[ba.length-1];
		System.arraycopy(ba, 0, res, 0, res.length);
		return res;	
	}
	
	// Add trailing zero if not already
	private static byte[] addTrailingZero(byte[] ba) {
		byte[] res;
		// An array already ending in zero gets no second zero; an empty array becomes the single
		// byte 0.
		if (ba.length > 0 && ba[ba.length-1] == 0) {
			return ba;
		}
		res = new byte[ba.length+1];
		System.arraycopy(ba, 0, res, 0, ba.length);
		res[ba.length] = 0;
		return res;	
	}
}
