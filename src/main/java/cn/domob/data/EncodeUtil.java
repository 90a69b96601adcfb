/*
 * Static helpers for the request layer: an empty-string test, resolving a VIEW intent, DES
 * encryption and decryption of message text, and form-style parameter joining. Encryption and
 * decryption share one cipher builder and return null on a crypto failure instead of throwing.
 */
package cn.domob.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 编码工具：DES 报文（DES/ECB/PKCS5Padding，密钥取字面量的前 8 个 UTF-8 字节，密文 Base64），参数拼接
 */
public final class EncodeUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// 没有能打开 uri 的 Activity 时返回 null
	static Intent resolveIntent(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// resolveActivity returns null when no installed app can view the URI, and that null is
		// passed on.
		return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}

	public static String desEncrypt(String key, String s) {
		try {
			// NO_WRAP keeps the Base64 text on one line, so it can go into a single form field.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key)
					.doFinal(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	// 密文不合法时返回 null
	public static String desDecrypt(String key, String s) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key)
					.doFinal(Base64.decode(s, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	// k=v&k=v，键和值经 URL 编码，null 值为空串
	public static String joinParams(HashMap params) {
		StringBuilder sb = new StringBuilder();
		// The order follows HashMap iteration, not insertion; {a=1, b=null} gives "a=1&b=" or
		// "b=&a=1".
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(Uri.encode(String.valueOf(entry.getKey()))).append('=');
			if (entry.getValue() != null) {
				sb.append(Uri.encode(entry.getValue().toString()));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the URL unchanged.
	 */
	static String formatUrl(String url) {
		return url;
	}
}
