/*
 * Builds the timestamp, nonce and signature for a request. sign packs the last four device-id
 * bytes and the publisher-id length into a ten-byte block and XORs the token into that block. It
 * takes the MD5 hash of the block, puts nonce XOR seconds into the first four digest bytes, and
 * XORs the first block into the rest. The result is hex-encoded behind the prefix "01".
 */
package cn.domob.data;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * 请求签名：生成时间戳、随机数和校验位
 */
final class RequestSigner {
  private static Logger logger = new Logger(RequestSigner.class
      .getSimpleName());

  private static String prefix = "01";

  private static final SecureRandom random = new SecureRandom();

  private static byte byteAt(int index, byte[] bytes) {
    return index >= bytes.length ? 0 : bytes[index];
  }

  static SignedParams sign(String deviceId, String publisherId, String token) {
    // Ids shorter than five characters get "aaaaaa" appended, so "abc" becomes "abcaaaaaa", which
    // guarantees four bytes for the copy below.
    if (deviceId.length() < 5) {
      deviceId = deviceId + "aaaaaa";
    }
    SignedParams signedParams = new SignedParams();
    try {
      byte[] keyBytes = deviceId.getBytes("UTF-8");
      byte[] requestBytes = publisherId.getBytes("UTF-8");
      byte[] saltBytes = token.getBytes("UTF-8");

      byte[] ckBytes = new byte[10];
      int srcIdx = keyBytes.length - 1;
      int dstIdx = 3;
      while (srcIdx >= keyBytes.length - 4) {
        ckBytes[dstIdx] = keyBytes[srcIdx];
        dstIdx--;
        srcIdx--;
      }

      // Generate lengthBytes
      ckBytes[4] = (byte) ((requestBytes.length & 0xFF00) >> 8);
      ckBytes[5] = (byte) (requestBytes.length & 0x00FF);

      byte[] mixKey = mixBytes(saltBytes, ckBytes);

      byte[] digest = md5(new String(mixKey));
      long timeStamp = System.currentTimeMillis();
      signedParams.setTimestamp(String.valueOf(timeStamp));
      int nonce = random.nextInt(0x7fffffff);
      signedParams.setNonce(String.valueOf(nonce));

      // d keeps the low 32 bits. Writing its low byte at digest[3] down to its high byte at
      // digest[0] leaves d big-endian in the first four bytes.
      int d = (int) (nonce ^ (timeStamp / 1000));
      byte[] nonce_signs = new byte[4];
      nonce_signs[0] = (byte) (d & 0x000000FF);
      nonce_signs[1] = (byte) ((d & 0x0000FF00) >> 8);
      nonce_signs[2] = (byte) ((d & 0x00FF0000) >> 16);
      nonce_signs[3] = (byte) ((d & 0xFF000000) >> 24);

      for (int i = 0; i < nonce_signs.length; i++) {
        digest[3 - i] = nonce_signs[i];
      }

      byte[] signArray = xorBlocks(digest);

      signedParams.setSignature(prefix + toHex(signArray));
    } catch (UnsupportedEncodingException e) {
      logger.error();
    }
    return signedParams;
  }

  private static byte[] md5(String string) {
    if (string == null || string.length() == 0) {
      return null;
    }
    byte[] md5Bytes = null;
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.reset();
      md5.update(string.getBytes("UTF-8"));
      md5Bytes = md5.digest();
    } catch (Exception e) {
    }
    return md5Bytes;
  }

  /**
   * For a 16-byte digest, bytes 4 to 15 are each XORed in place with the matching byte of the
   * first block, and the first block itself is unchanged.
   */
  private static byte[] xorBlocks(byte[] signature) {
    for (int i = 4; i <= signature.length - 4; i += 4) {
      for (int j = 3; j >= 0; j--) {
        signature[i + 3 - j] = (byte) (signature[3 - j] ^ byteAt(i + 3 - j,
            signature));
      }
    }
    return signature;
  }

  private static byte[] mixBytes(byte[] saltBytes, byte[] keyBytes) {
    // The first pass copies token bytes 0 to 3 into keyBytes[6..9], and each later pass XORs the
    // next four bytes into them, with byteAt padding missing bytes as zero. A six-byte token XORs
    // in bytes 4, 5, 0, 0, and an empty token leaves those positions zero.
    for (int i = 3; i < saltBytes.length + 3; i += 4) {
      if (i < 4) {
        for (int j = 3; j >= 0; j--) {
          keyBytes[9 - j] = byteAt(i - j, saltBytes);
        }
      } else {
        for (int j = 3; j >= 0; j--) {
          keyBytes[9 - j] = (byte) (keyBytes[9 - j] ^ byteAt(i - j, saltBytes));
        }
      }
    }
    return keyBytes;
  }

  /**
   * Converts digest to hex.
   */
  private static String toHex(byte[] data) {
    StringBuilder sb = new StringBuilder("");
    for (int i = 0; i < data.length; i++) {
      String hex = Integer.toHexString(data[i] & 255);
      if (hex.length() == 1) {
        hex = '0' + hex;
      }
      sb.append(hex);
    }
    // Each byte becomes two uppercase hex digits, so a 16-byte digest gives 32 characters.
    return sb.toString().toUpperCase().trim();
  }
}
