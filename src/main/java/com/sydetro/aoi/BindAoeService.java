/*
 * Service whose only work is to initialize AoiSDK with this package's push appId and a
 * ThreeCallback whenever it is started. It does not accept bindings.
 */
package com.sydetro.aoi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcc.aoe.sdk.AoiSDK;

import unnamed.PushHelper;

/**
 * 启动推送 SDK：以 manifest 中的推送 appId 初始化 AoiSDK
 */
public class BindAoeService extends Service {
	private final AoiSDK sdk = new AoiSDK();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// init runs on every start command, including the restart that START_STICKY asks the
		// system to make after the process is killed.
		sdk.init(this, PushHelper.getAppId(this), new ThreeCallback());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}
}
