/* Stand-in for WeChat's media message (see WXApi): fields its callers set only. */
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {
	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;
}
