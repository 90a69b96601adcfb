/*
 * Callback a client of the SDK implements to receive the init state and token, the results of post
 * and notify with their data, the unregister result, and the Context to use.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;

/**
 * SDK 回调
 */
public abstract class AoiCallback {
	public abstract void onInit(int state, String token);

	public abstract void onPostData(int result, byte[] data);

	public abstract void onNotifyData(int result, byte[] data);

	public abstract void onUnregister(int result);

	public abstract void setContext(Context context);
}
