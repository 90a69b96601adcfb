/*
 * Hashes ANDROID_ID with SHA-1 into 40 lowercase hex characters, treating an absent ID as empty
 * text; any failure returns an empty string.
 */
package cn.domob.data.odin;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * ODIN-1：ANDROID_ID 的 SHA-1，小写十六进制
 */
public final class OdinIdUtil {
	public static String getOdin1(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest((androidId == null ? "" : androidId).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
				// exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
