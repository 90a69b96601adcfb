/*
 * Singleton bridge between the game engine and BillingService. initPaySDK starts SDK
 * initialization, and onInitFinish records whether it succeeded and reports that through
 * GameJniTools.CallGamePayInit. order places a purchase, and onBillingFinish reports the outcome
 * through GameJniTools.CallGamePayBilling and can open an offer wall on failure. The reported
 * channel depends only on whether initialization succeeded: MM if it did, SMS otherwise.
 */
package com.sydetro.pay;

import com.sydetro.jni.GameJniTools;
import com.sydetro.meizhirun.MZRun;

import mm.billing.BillingService;

// 第三方计费管理，结果通过GameJniTools回调引擎
public class MZPayManager implements BillingService.Listener {
	public static final int CHANNEL_MM = 1; // 计费SDK
	public static final int CHANNEL_SMS = 6; // 短信计费，由PhoneTool发送

	// 有订单等待支付，CallGamePayInit时重新下单
	public static boolean ready = false;

	private static MZPayManager instance = null;

	// 支付失败时打开积分墙
	public boolean openOffersOnPayFail = false;
	private boolean initialized = false;

	public static MZPayManager getInstance() {
		// Lazy creation with no synchronization; the instance is created on the first call.
		if (instance == null)
			instance = new MZPayManager();
		return instance;
	}

	public static boolean isValidChannel(int type) {
		return type == CHANNEL_MM || type == CHANNEL_SMS;
	}

	public static boolean isChannelEnabled(int type) {
		// SMS counts as enabled at all times, MM only after a successful init. For example, type 1
		// before onInitFinish(INIT_OK) gives false, and type 6 gives true.
		return type == CHANNEL_SMS || (type == CHANNEL_MM && getInstance().initialized);
	}

	public boolean isAvailable() {
		return initialized;
	}

	public int getChannelType() {
		return initialized ? CHANNEL_MM : CHANNEL_SMS;
	}

	public void initPaySDK(String agentNo, String appKey) {
		// Needs MZRun.onCreate to have run, because the activity instance is passed to the SDK.
		BillingService.getInstance().init(MZRun.getInstance(), agentNo, appKey, this);
	}

	public void order(String buyCode, String orderId, String buyGoodsName, int buyGoodsCount, String buyGoodsNo) {
		BillingService.getInstance().order(MZRun.getInstance(), buyCode, buyGoodsCount, orderId, this);
	}

	@Override
	public void onInitFinish(int code) {
		// Any code other than INIT_OK leaves or resets initialized to false, which switches
		// getChannelType back to SMS.
		initialized = code == BillingService.INIT_OK;
		GameJniTools.CallGamePayInit(initialized, 0);
	}

	@Override
	public void onBillingFinish(int code, String orderId) {
		if (code == BillingService.PAID) {
			GameJniTools.CallGamePayBilling(true, 0);
			return;
		}
		// Failure is reported with code 1 for every non-PAID result, and only after that is the
		// offer wall possibly opened.
		GameJniTools.CallGamePayBilling(false, 1);
		if (openOffersOnPayFail)
			MZRun.getInstance().startOfferManager();
	}
}
