/* Stand-in for WeChat's web page object (see WXApi). */
package com.tencent.mm.sdk.openapi;

public final class WXWebpageObject {
	public String webpageUrl;
}
