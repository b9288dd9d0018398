/*
 * Static helpers for hex encoding and decoding, joining strings, Android text spans and ellipsis
 * checks, MD5 digests and decoding of hex-encoded values. md5 and decodePassword format their
 * bytes through byteArrayToHexString, while decrypt, encryptKey and decodePassword parse their hex
 * input through hexStringToByteArray.
 */
package de.lorletec.common.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Base64;
import android.widget.TextView;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Strings {

	private static final char[] DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	public static String byteArrayToHexString(byte[] data) {
		if(data == null || data.length == 0) return "";

		final char[] out = new char[data.length << 1];
		int pos = 0;

		for (int i = 0; i < data.length; i++) {

			// Masking before the unsigned shift handles negative bytes: 0xAB (-85) gives 0xA0 >>>
			// 4 = 10, which is 'A', and then 0x0B gives 'B'.
			out[pos++] = DIGITS_UPPER[(0xF0 & data[i]) >>> 4];
			out[pos++] = DIGITS_UPPER[0x0F & data[i]];
		}

		return new String(out);
	}

	public static String humanReadable(byte[]data) {
		if (Empty.is(data)) return "";
		// Bytes 0x48 and 0x69 give "48.69 [Hi]"; the bracketed text is read in the platform
		// default charset.
		return byteArrayToHexString3(data) + " [" + new String(data) + "]";
	}

	public static String byteArrayToHexString3(byte[] data) {
		if(data == null || data.length == 0) return "";

		// Each byte gets one slot for a dot, but the last byte adds none, which leaves a trailing
		// null char that trim removes, so {0x0A, 0xFF} gives "0A.FF".
		char[] out = new char[data.length * 3];
		int pos = 0;

		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFF;
			out[pos++] = DIGITS_UPPER[v >>> 4];
			out[pos++] = DIGITS_UPPER[v & 0x0F];

			if (i != data.length - 1) {
				out[pos++] = '.';
			}
		}

		return new String(out).trim();
	}

	public static byte[] hexStringToByteArray(String s) throws IllegalArgumentException {
		int len = s.length();
		// Each character pair becomes one byte, so "1aFF" yields {0x1A, 0xFF}.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
								+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static String[] toStrArray(Collection<String> collection) {
		int size = collection.size();
		String[] strs = new String[size];
		Iterator<String> it = collection.iterator();
		for (int i = 0; i < size; i++) {
			strs[i] = it.next();
		}
		return strs;
	}

	/**
	 * String join
	 * @param separator every entry has this Character between them (like ',')
	 * @param prefix put this before each entry
	 * @param postfix put this behind each entry
	 * @return the build String
	 */
	public static String toString(Iterable<String> iterable, char separator, char prefix, char postfix) {
		// Prefix and postfix wrap each entry, and the separator goes only between entries:
		// ["a","b"] with ',', '[', ']' gives "[a],[b]".
		Iterator<String> iterator = iterable.iterator();
		if (!iterator.hasNext()) {
			return "";
		} else {
			StringBuilder buf = new StringBuilder();

			String next;
			while(true) {
				next = iterator.next();
				buf.append(prefix).append(next).append(postfix);
				if (!iterator.hasNext()) {
					return buf.toString();
				}

				buf.append(separator);
			}
		}
	}

	/**
	 * String join
	 * @param separator ',' for example
	 */
	public static String toString(Iterable<String> iterable, char separator) {
		// ["a","b","c"] with ',' gives "a,b,c"; a single entry comes back unchanged.
		Iterator<String> iterator = iterable.iterator();
		if (!iterator.hasNext()) {
			return "";
		} else {
			StringBuilder buf = new StringBuilder();
			while(true) {
				buf.append(iterator.next());
				if (!iterator.hasNext()) {
					return buf.toString();
				}

				buf.append(separator);
			}
		}
	}

	/**
	 * String join
	 * @param separator ',' or " and " for example
	 */
	public static String toString(Iterable<String> iterable, String separator) {
		// ["x","y"] with " and " gives "x and y".
		Iterator<String> iterator = iterable.iterator();
		if (!iterator.hasNext()) {
			return "";
		} else {
			StringBuilder buf = new StringBuilder();
			while(true) {
				buf.append(iterator.next());
				if (!iterator.hasNext()) {
					return buf.toString();
				}

				buf.append(separator);
			}
		}
	}

	/**
	 * returns true if a string is or would be ellipsized into '…'
	 */
	public static boolean isEllipsized(int screenWidth, TextView text, String t) {
		// The usable width is the screen width minus the view's left and right padding.
		// TextUtils.ellipsize returns text that fits as it is, so only a truncated result ends
		// with the ellipsis.
		return TextUtils.ellipsize(t, text.getPaint(), (screenWidth - text.getPaddingLeft() - text.getPaddingRight()), TextUtils.TruncateAt.END)
				.toString().endsWith("…");
	}

	public static String md5(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data);
		// The 16-byte digest becomes 32 uppercase hex characters.
		return Strings.byteArrayToHexString(md.digest());
	}


	/**
	 * sets spans (to change color's, styles and so on) on a strings
     */
	public static SpannableString applySpans(String t, CharacterStyle... styles) {
		if (Empty.is(t)) return new SpannableString("");
		int tl = t.length();
		SpannableString s = new SpannableString(t);
		for (CharacterStyle style : styles) {
			// Each style spans the whole text, and the exclusive flags keep it from covering text
			// inserted at either end.
			s.setSpan(style, 0, tl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}


	public static String hexToDecimalString(String t) {
		try {
			long decimal = Long.valueOf(t, 16);
			// Parsing is base 16, so "1F" returns "31"; zero and unparsable input both give null.
			return decimal == 0 ? null : Long.toString(decimal);
		} catch (Throwable thr) {
			return null;
		}
	}

	
	public static String decrypt(String data, String keyS) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey key = encryptKey(keyS);
            // all-zero 16 byte IV
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // The hex ciphertext is decrypted as AES/CBC with PKCS5 padding, and the plaintext is
            // read in the platform default charset; any security exception yields null.
            return new String(cipher.doFinal(hexStringToByteArray(data)));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

	public static SecretKey encryptKey(String key) {
		// The parsed bytes become the AES key directly, so 32 hex characters give a 16-byte key.
		SecretKeySpec keySpec = new SecretKeySpec(Strings.hexStringToByteArray(key), "AES");
		return keySpec;
	}

	public static String decodePassword(String pass) {
        // Hex-decodes the input, Base64-decodes those bytes with default flags, and returns the
        // result as uppercase hex.
        return Strings.byteArrayToHexString
                (Base64.decode(Strings.hexStringToByteArray(pass), 0));
    }
}
