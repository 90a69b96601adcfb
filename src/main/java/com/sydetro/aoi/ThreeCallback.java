/*
 * Callback for SDK events. Of its overrides, only setContext does anything lasting: it keeps the
 * given Context in a field, and the init, post-response, notification and unregister callbacks
 * leave no state behind.
 */
package com.sydetro.aoi;

import android.content.Context;

import com.cmcc.aoe.sdk.AoiCallback;

public class ThreeCallback extends AoiCallback {
    private Context context = null;

    /**
     * 初始化回调
     */
	@Override
	public void onInit(int state, String describe) {
		
	}
    
    /**
     * Post消息响应回调
     */
	@Override
	public void onPostData(int tid, byte[] data) {
		
	}
    
    /**
     * 接收通知回调
     */
	@Override
	public void onNotifyData(int ric, byte[] data) {
		// No charset is passed, so the bytes are decoded with the platform default charset.
		String message  = new String(data);
		
	}
    
    /**
     * UnRegister回调
     */
	@Override
	public void onUnregister(int result) {
		
	}
	
	@Override public void setContext(Context context) {
		this.context = context;
	}
}
