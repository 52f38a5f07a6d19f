/*
 * Obscures text saved locally. Encoding turns the text into UTF-8 bytes, XORs them with a
 * repeating key and Base64-encodes the result without line breaks. Decoding runs the same steps in
 * reverse order, because XOR with the same key undoes itself.
 */
package com.mivotia.cyy.customer.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 本地保存信息的加密与解密
 */
public class MixCenter {
	private static final byte[] KEY = { 0x4d, 0x69, 0x76, 0x6f, 0x74, 0x69, 0x61 };

	private static byte[] mix(final byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// The key repeats every KEY.length bytes. The array is changed in place and returned,
			// so callers pass in freshly made arrays.
			data[i] ^= KEY[i % KEY.length];
		}
		return data;
	}

	public static String EnData(final String text) {
		try {
			return Base64.encodeToString(mix(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String DecodeData(final String text) {
		try {
			return new String(mix(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			// Any failure, including malformed Base64, yields an empty string instead of an
			// exception.
			return "";
		}
	}
}
