/* Stand-in for WeChat's image object (see WXApi). */
package com.tencent.mm.sdk.openapi;

public final class WXImageObject {
	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}
