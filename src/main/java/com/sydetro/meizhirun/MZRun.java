/*
 * Main game activity. onCreate publishes the activity as a static instance, loads the native
 * engine library, creates the WXApi client, creates the payment manager singleton and starts the
 * push service. Other classes reach the activity through getInstance(), so they need onCreate to
 * have run first. It also opens two offer walls: one directly, and one whose user id comes from
 * the static channel.
 */
package com.sydetro.meizhirun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sydetro.aoi.BindAoeService;
import com.sydetro.pay.MZPayManager;
import com.sydetro.tool.PhoneTool;
import com.tencent.mm.sdk.openapi.WXApi;
import com.wanpu.OfferWall;

import cn.domob.data.AdController;
import cn.domob.data.OErrorInfo;
import cn.domob.data.OfferListener;

// 游戏主Activity，引擎通过GameJniTools回调这里
public class MZRun extends Activity {
	public static final String WX_APP_ID = "wx_meizhirun";
	public static final String DOMOB_PUBLISHER_ID = "dm_meizhirun";

	// toSystemEvent 50 设置的用户id
	public static String channel = "";

	private static MZRun instance = null;

	private Handler handler;
	private WXApi wxApi;

	public static MZRun getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so that code reached from later steps (for example MZPayManager.initPaySDK)
		// finds a non-null activity.
		instance = this;
		handler = new Handler();
		PhoneTool.getInstance().init(this);
		// 加载游戏引擎
		System.loadLibrary("meizhirun");
		wxApi = WXApi.create(this, WX_APP_ID);
		// This only constructs the singleton. The billing SDK is initialized later through
		// initPaySDK.
		MZPayManager.getInstance();
		// 启动推送 SDK
		startService(new Intent(this, BindAoeService.class));
	}

	// 在UI线程执行
	public void postRunnable(Runnable runnable) {
		// The Handler was created in onCreate on the main thread, so posted runnables run there.
		handler.post(runnable);
	}

	public WXApi getWxApi() {
		return wxApi;
	}

	public static void noop() {
	}

	// 万普积分墙
	public void showOffers() {
		OfferWall.show(this);
	}

	// 多盟积分墙：用户id为 toSystemEvent 50 设置的 channel
	public void startOfferManager() {
		// channel is "" until the engine sets it, so the offer wall can be opened with an empty
		// user id.
		AdController offerManager = new AdController(this, DOMOB_PUBLISHER_ID, channel);
		offerManager.setOfferListener(new OfferListener() {
			@Override
			public void onError(OErrorInfo error) {
				// Errors from the offer wall are only logged; nothing is reported back to the
				// engine.
				Log.w("MZRun", "offer wall: " + error);
			}
		});
		offerManager.showOfferWall();
	}
}
