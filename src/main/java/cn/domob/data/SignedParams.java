/*
 * Holds the three strings produced by RequestSigner.sign. Each starts empty, so if signing stops
 * at the encoding step the caller gets empty strings rather than nulls.
 */
package cn.domob.data;

/**
 * 标示
 * 时间戳
 * 随机数
 */
final class SignedParams {
  /**
   * 时间戳
   */
  private String timestamp = "";
  /**
   * 随机数
   */
  private String nonce = "";
  /**
   * 校验位
   */
  private String signature = "";

  protected final String getNonce() {
    return nonce;
  }

  protected final void setTimestamp(String ts) {
    this.timestamp = ts;
  }

  protected final String getSignature() {
    return signature;
  }

  protected final void setNonce(String nonce) {
    this.nonce = nonce;
  }

  protected final void setSignature(String sig) {
    this.signature = sig;
  }
}
