package com.zenrolia.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Locale;

public class Util {

	public static final String TAG="Secret";
	
	public static String getStackTraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.getBuffer().toString();
	}

	public static String readFileWithGuessedEncoding(File f) {
		byte[] buf;
		try {
			FileInputStream fins;
			fins = new FileInputStream(f);
			try {
				buf=new byte[(int) f.length()];
				int pos=0;
				while (pos < buf.length) {
					int count = fins.read(buf, pos, buf.length-pos);
					if (count < 0) break;
					pos+=count;
				}
			} finally {
				fins.close();
			}
		} catch(Exception e) {
			Log.e(Util.TAG,"Error reading "+f,e);
			return "";
		}
		// check for little-endian Byte order mark:
		if (buf.length>=2 && buf[0]==(byte)0xFF && buf[1]==(byte)0xFE) {
			try {
				// should be UTF16LE, but UTF16 can handle BOM
				return Charset.forName("UTF16").newDecoder().decode(ByteBuffer.wrap(buf)).toString();
			} catch (CharacterCodingException e) {
				Log.v(TAG,"BOM detected but could not decode UTF16 for "+f,e);
			}
		}
		
		// first try UTF8, then ISO-8859-1, then Greek encodings; ISO-8859-1 takes any bytes, so
		// under a Greek locale the Greek encodings come before it
		String[] csn = {"UTF8","ISO8859_1","windows-1253","ISO-8859-7"};
		if (Locale.getDefault().getLanguage().equals("el")) {
			csn = new String[] {"UTF8","windows-1253","ISO-8859-7","ISO8859_1"};
		}
		for (String c : csn) {
			try {
				return Charset.forName(c).newDecoder().decode(ByteBuffer.wrap(buf)).toString();
			} catch (CharacterCodingException e) {
				// try next charset
			}
		}
		Log.e(Util.TAG,"Could not decode "+f+" (unknown encoding)");
		return "";
	}

	/** JSON text with each character beyond ISO-8859-1 as a \\u escape, so that ISO-8859-1 can hold it. */
	public static String escapeNonLatin1(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) {
			if (c > 0xFF) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	// -------------------------------------------------------------------------
	
	public static boolean isTablet(Context context) {
		if (Integer.parseInt(android.os.Build.VERSION.SDK)<Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		int screenSize = context
				.getResources()
				.getConfiguration()
				.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return true;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		default:
			return false;
		}
	}
}
