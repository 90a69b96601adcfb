/*
 * Stand-in for the WeChat API object behind MZRun.getWxApi(). WeChat is a host program that is
 * not here: this object keeps every request it was sent, in order, instead of handing it on.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class WXApi {
	public final String appId;
	public final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

	private WXApi(String appId) {
		this.appId = appId;
	}

	public static WXApi create(Context context, String appId) {
		return new WXApi(appId);
	}

	public boolean sendReq(SendMessageToWX.Req req) {
		sent.add(req);
		return true;
	}
}
