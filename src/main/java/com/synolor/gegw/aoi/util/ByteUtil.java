/*
 * Converts passkey text of hex digit pairs into bytes.
 */
package com.synolor.gegw.aoi.util;

/**
 * 密钥文本转字节：passkey 为十六进制文本，null 表示不加密
 */
public final class ByteUtil {
	public static byte[] toBytes(String passkey) {
		if (passkey == null) {
			return null;
		}
		// Two characters make one byte. For example, "0aff" gives {0x0a, (byte) 0xff}. An odd
		// final digit is dropped, and a non-hex pair throws NumberFormatException.
		byte[] key = new byte[passkey.length() / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(passkey.substring(2 * i, 2 * i + 2), 16);
		}
		return key;
	}
}
