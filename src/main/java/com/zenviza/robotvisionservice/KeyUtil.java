/*
 * Derives the per-app key under which the service files persons, and decrypts names with it by
 * handing off to FaceEvent.
 */
package com.zenviza.robotvisionservice;

import android.content.Context;

import java.security.MessageDigest;

public class KeyUtil {

	/**
	 * The key the service stores an app's persons under: "" for no key, else the hex MD5 of the
	 * app's package name joined with the key, long enough for DES.
	 */
	public static String getKey(Context context, String key) {
		// Null and empty both map to "", so unkeyed persons list only under the empty key.
		if (key == null || key.isEmpty()) return "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((context.getPackageName() + key).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Formatting a byte with %x treats it as unsigned, so each byte gives two digits
				// and the MD5 key is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String key, String data) {
		return FaceEvent.decrypt(key, data);
	}
}
