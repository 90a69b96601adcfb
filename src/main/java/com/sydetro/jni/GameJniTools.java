/*
 * Static bridge between the game's native code and Android-side services. Declared native methods
 * report login, payment and network events to native code. The Java methods answer device queries
 * through PhoneTool, write settings into GameConfig, and hand payment, sharing and page-opening
 * work to MZRun's postRunnable. Payment state is shared through the single mPayOrder plus the
 * MZPayManager.ready flag. toPayCallSDK fills the order and sets ready, CallGamePayInit replays a
 * still-pending order after an SDK init, and the billing and cancel callbacks clear ready before
 * reporting.
 */
package com.sydetro.jni;

import android.util.Log;

import com.sydetro.config.GameConfig;
import com.sydetro.meizhirun.MZRun;
import com.sydetro.pay.MZPayManager;
import com.sydetro.tool.PhoneTool;

public class GameJniTools {

	

	public static final String TAG = "GameJni";


	public static int getNetType() {
		return PhoneTool.getInstance().getNetworkType();
	}

	public static boolean getIsNetOk() {
		return PhoneTool.getInstance().isNetworkAvailable();
	}


	public static native void updatePhonePower(int nPower);

	/**
	 * Always returns 0; the battery level is not read here.
	 */
	public static int getPhonePower() {
		return 0;
	}

	public static native void updatePhoneSignal(int nSignal);

	public static int getPhoneSignal() {
		return 0;
	}

	private static String getChannel() {
		return GameConfig.channel;
	}



	public static void loginSDKSuc(int mtype, String userid, String username) {
		nativeLoginSDKSuc(mtype, userid, username);
	}

	public static native void nativeLoginSDKSuc(int mtype, String userid, String username);

	
	public static void loginFailSuc(int mtype, int code, String msg) {
		nativeLoginFailSuc(mtype, code, msg);
	}

	public static native void nativeLoginFailSuc(int mtype, int code, String msg);


	/**
	 * Only reports whether the pay manager is available; no page is opened by this call.
	 */
	public static boolean openSDKPage() {
		return MZPayManager.getInstance().isAvailable();
	}

	public static int getLogLevel() {
		return 1;
	}

	/**
	 * The returned path comes from PhoneTool's cache directory lookup, whatever the method name
	 * suggests.
	 */
	public static String getSDCardDir() {
		return PhoneTool.getCacheDirectory();
	}

	public static String getPackageName() {
		return "";
	}

	public static int isFileExist() {
		return 0;
	}

	public static int sendSMS(String strMobile, String strContent) {
		return 0;
		
	}

	public static String getTime() {
		return "";
	}
	
	//----------------------------------------------------------------------------------------------
	/*系统事件*/
	public final static byte eSysDataType_IMSI = 1;	//IMSI
	/**
	 * Codes 1 to 9 select what getSystemData returns; codes 50 to 55 select the action taken by
	 * toSystemEvent.
	 */
	public final static byte eSysDataType_IMEI = 2;	//IMEI
	public final static byte eSysDataType_DEVICEINFO = 3;	//设备详细描述
	public final static byte eSysDataType_CHANNEL = 4; //渠道号
	public final static byte eSysDataType_VER = 5; //版本号
	public final static byte eSysDataType_VER_INFO = 6; //版本号(渠道号+日期)
	public final static byte eSysDataType_LOCATION = 7; //地理位置
	public final static byte eSysDataType_TestOpen = 8; //测试网络打开
	public final static byte eSysDataType_IsNight = 9; //是否夜间

	/*移动*/
	public final static byte eSysDataType_To_SetUserID = 50; //设置渠道，user id
	public final static byte eSysDataType_To_SetPayFailOpenjfq = 51; // 设置是否能打开积分墙
	public final static byte eSysDataType_To_Jifenqiang_Open = 52;
	public final static byte eSysDataType_To_Jifenqiang_Wanpu = 53; // wanpu
	public final static byte eSysDataType_To_Jifenqiang_Domob = 54; // domob
	public final static byte eSysDataType_To_Jifenqiang_Youmi = 55; // youmi
	
	/**
	 * Starts from the empty string, so unknown codes, and TestOpen while testMode is false, return
	 * ""; for example, dataType 9 returns "1" at night and "0" otherwise.
	 */
	public static String getSystemData(int dataType) {
		String reData = "";
		
		switch (dataType) {
		case eSysDataType_IMSI:
			reData = PhoneTool.getInstance().getImsi();
			break;
		case eSysDataType_IMEI:
			reData = PhoneTool.getInstance().getImei();
			break;
		case eSysDataType_DEVICEINFO:
			reData = PhoneTool.getInstance().getDeviceInfo();
			break;
		case eSysDataType_CHANNEL:
			reData = getChannel();
			break;
		case eSysDataType_VER:
			reData = getVersion();
			break;
		case eSysDataType_VER_INFO:
			reData = getVersionInfo();
			break;
		case eSysDataType_LOCATION:
			reData = PhoneTool.getInstance().getLocationInfo();
			break;
		case eSysDataType_TestOpen:
			if(GameConfig.testMode){
				reData = "testNet";
			}
			break;
		case eSysDataType_IsNight:
			if(PhoneTool.isNightTime()) reData = "1";
			else reData = "0";
			break;
		}
		if(GameConfig.logEnabled){
			Log.v(TAG, "getSystemData dataType="+dataType+",reData="+reData);
		}
		return reData;
	}
	
	private static String getVersion() {
		// Hard-coded separately from GameConfig.versionInfo, so both must be edited together to
		// keep VER and VER_INFO consistent.
		return "1.3.0";
	}

	private static String getVersionInfo() {
		return GameConfig.versionInfo;
	}

	
	public static void setServerBaseUrl(String url){
		if(url!=null && url.startsWith("http://")){
			GameConfig.serverBaseUrl = url;
		}
	}
	
	/**
	 * parseID 0 clears all three pairs, 1 to 3 store (pos1, pos2) into the matching pair, and any
	 * other id changes nothing; setParseIDPos(2, 10, 20) leaves parseIdPos2 as {10, 20}.
	 */
	public static void setParseIDPos(int parseID, int pos1, int pos2){
		if(parseID == 0){
			GameConfig.parseIdPos1[0] = 0;
			GameConfig.parseIdPos1[1] = 0;
			GameConfig.parseIdPos2[0] = 0;
			GameConfig.parseIdPos2[1] = 0;
			GameConfig.parseIdPos3[0] = 0;
			GameConfig.parseIdPos3[1] = 0;
		}else{
			switch(parseID){
			case 1:
				GameConfig.parseIdPos1[0] = pos1;
				GameConfig.parseIdPos1[1] = pos2;
				break;
			case 2:
				GameConfig.parseIdPos2[0] = pos1;
				GameConfig.parseIdPos2[1] = pos2;
				break;
			case 3:
				GameConfig.parseIdPos3[0] = pos1;
				GameConfig.parseIdPos3[1] = pos2;
				break;
			}
		}
	}
	
	public static void setNowShowScreen(int screenId){
		GameConfig.nowShowScreen = screenId;
	}
	public static void vibrateShake() {
		PhoneTool.getInstance().vibrate();
	}
	
	
	
	
	
	public static int getNowPayType(){
		return MZPayManager.getInstance().getChannelType();
	}
	
	//----------------------------------------------------------------------------------------------
	/*第三方支付*/
	public static PayOrder mPayOrder = new PayOrder();
	
	/**
	 * buyType 6 needs no SDK: the order is reset and init is reported as finished at once. Any
	 * other type returns false if MZPayManager rejects the channel. A valid channel that is not
	 * yet enabled gets the order reset and SDK init posted to MZRun. A valid, already enabled
	 * channel changes nothing and returns true.
	 */
	public static boolean initPaySDK(int buyType, String agentNo, String appKey, int extraType) {
		boolean reBool = true;
		if(GameConfig.logEnabled){
			Log.v(TAG, "GameJniTools initPaySDK");
		}
		
		if(buyType==6){
			mPayOrder.reset();
			mPayOrder.buyType = buyType;
			// Runs on the calling thread, before initPaySDK returns.
			CallGamePayInit(true, 0);
			
		}else{
			boolean isValid = MZPayManager.isValidChannel(buyType);
			if(!isValid){
				reBool = false;
				if(GameConfig.logEnabled){
					Log.v(TAG, "GameJniTools initPaySDK 暂不支持此支付方式");
				}
			}else{
				boolean enabled = MZPayManager.isChannelEnabled(buyType);
				if(!enabled){
					mPayOrder.reset();
					mPayOrder.buyType = buyType;
					MZRun.getInstance().postRunnable(new Runnable() {
						@Override
						public void run() {
							MZPayManager.getInstance().initPaySDK(agentNo, appKey);
						}
					});
				}
			}
		}
		
		return reBool;
	}
	/**
	 * A channel that MZPayManager rejects returns false without touching the order. Otherwise
	 * ready is set, every argument overwrites the shared mPayOrder, and the purchase is posted to
	 * MZRun; true means only that it was queued.
	 */
	public static boolean toPayCallSDK(int buyWhat, int buyType,
			String buyCode, String orderId, String payTypeParam,
			String buyGoodsName, int buyGoodsCount, String buyGoodsNo) {
		if(GameConfig.logEnabled){
			Log.v(TAG, "GameJniTools toPayCallSDK:type="+buyType+",code="+buyCode+",order="+orderId);
		}
		boolean isValid = MZPayManager.isValidChannel(buyType);
		if(!isValid){
			return false;
		}
		// Marks an order as pending: CallGamePayInit resends it after an SDK init, and the billing
		// and cancel callbacks clear the flag.
		MZPayManager.ready = true;
		mPayOrder.reset();
		mPayOrder.buyWhat = buyWhat;
		mPayOrder.buyType = buyType;
		mPayOrder.buyCode = buyCode;
		mPayOrder.orderId = orderId;
		mPayOrder.payTypeParam = payTypeParam;
		mPayOrder.buyGoodsName = buyGoodsName;
		mPayOrder.buyGoodsCount = buyGoodsCount;
		mPayOrder.buyGoodsNo = buyGoodsNo;
		MZRun.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				// The SMS branch reads mPayOrder when the task runs, so a later toPayCallSDK that
				// overwrites the order first changes what is sent; the other branch uses the
				// captured arguments.
				if(buyType==6){
					PhoneTool.getInstance().sendPaySms(mPayOrder.payTypeParam, mPayOrder.buyCode);
				}else{
					MZPayManager.getInstance().order(buyCode, orderId, buyGoodsName, buyGoodsCount, buyGoodsNo);
				}
			}
		});
		return true;
	}
	
	/**
	 * Clears ready, then reports the stored order's type, goods kind and id to native code, so
	 * mPayOrder must still hold the order being billed.
	 */
	public static void CallGamePayBilling(boolean isEnd, int usedMount) {
		MZPayManager.ready = false;
		nativeCallGamePayBilling(mPayOrder.buyType, mPayOrder.buyWhat, mPayOrder.orderId, isEnd, usedMount);
	}
	
	public static native void nativeCallGamePayBilling(int payType, int payGoldType, String orderId, boolean isEnd, int usedMount);
	
	/**
	 * Reports init for the stored buyType first. If an order is pending, it clears ready and posts
	 * a rerun of toPayCallSDK with the stored fields, which sets ready again and places the order.
	 */
	public static void CallGamePayInit(boolean isEnd, int usedMount) {
		nativeCallGamePayInit(mPayOrder.buyType, isEnd, usedMount);
		if(MZPayManager.ready){
			MZPayManager.ready = false;
			MZRun.getInstance().postRunnable(new Runnable() {
				@Override
				public void run() {
					toPayCallSDK(mPayOrder.buyWhat, mPayOrder.buyType, mPayOrder.buyCode, mPayOrder.orderId, 
							mPayOrder.payTypeParam, mPayOrder.buyGoodsName, mPayOrder.buyGoodsCount, mPayOrder.buyGoodsNo);
				}
			});
		}
	}
	/**
	 * Clears the pending flag and reports the stored order id as cancelled.
	 */
	public static void CallGameCancelBilling() {
		MZPayManager.ready = false;
		nativeCallGameCancelBilling(mPayOrder.orderId);
	}
	public static native void nativeCallGamePayInit(int payType, boolean isEnd, int usedMount);
	public static native void nativeCallGameCancelBilling(String orderId);
	
	/**
	 * Holder for the one order in flight, with fields visible only within this package; reset sets
	 * buyType to 1, the counts to 0 and the strings to "".
	 */
	public static class PayOrder{
		int buyWhat;
		int buyType;
		String buyCode;
		String orderId;
		String buyGoodsName;
		String payTypeParam;
		int buyGoodsCount;
		String buyGoodsNo;
		
		public PayOrder(){
			reset();
		}
		public void reset(){
			this.buyWhat = 0;
			this.buyType = 1;
			this.buyCode = "";
			this.orderId = "";
			this.buyGoodsName = "";
			this.buyGoodsCount = 0;
			this.buyGoodsNo = "";
			this.payTypeParam = "";
		}
	}

	/**
	 * Any isOutBrowser above 0 passes true to openWebPage, and 0 or less passes false; the
	 * returned true means only that the task was posted.
	 */
	public static boolean toOpenUrl(final String url, final int isOutBrowser) {
		MZRun.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				PhoneTool.getInstance().openWebPage(url, isOutBrowser>0);
			}
		});
		return true;
	}

	//----------------------------------------------------------------------------------------------
	public static String toSystemEvent(int eType, String strParam) {
		// Unknown types do nothing, and every path returns "". Code 50 stores strParam as
		// MZRun.channel, 51 sets openOffersOnPayFail to true whatever strParam holds, and 54 and
		// 55 run the same call.
		switch (eType) {
		case eSysDataType_To_SetUserID:
			MZRun.channel=strParam;
			break;
		case eSysDataType_To_SetPayFailOpenjfq:
			MZPayManager.getInstance().openOffersOnPayFail=true;
			break;
		case eSysDataType_To_Jifenqiang_Open:
			MZRun.noop();
			break;
		case eSysDataType_To_Jifenqiang_Wanpu:
			//调用万普积分墙
			MZRun.getInstance().showOffers();
			break;
		case eSysDataType_To_Jifenqiang_Domob:
			//调用多盟积分墙
			MZRun.getInstance().startOfferManager();
			break;
		case eSysDataType_To_Jifenqiang_Youmi:
			//有米积分墙，与多盟相同处理
			MZRun.getInstance().startOfferManager();
			break;
		
		} // end of switch
		
		return "";
	}

	/**
	 * 分享内容
	 * @param type 1、2、4 对应不同的分享方式，其它用系统分享组件分享文本内容
	 * @param info 分享的内容
	 * @param extra 未使用
	 */
	public static boolean toShare(final int type, final String info, final String extra) {
		// Returns true as soon as the task is posted, so the result says nothing about whether
		// sharing succeeded.
		MZRun.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				switch(type){
				case 1:
					PhoneTool.getInstance().shareWebpageToWeixin(info);
					break;
				case 2:
					PhoneTool.getInstance().openSmsComposer(info);
					break;
				case 4:
					PhoneTool.getInstance().shareImageToWeixin(info);
					break;
				default:
					PhoneTool.getInstance().shareTextByIntent(info);
				}
			}
		});
		return true;
	}
	
	
	//----------------------------------------------------------------------------------------------
	/*native call*/
	public static native void updateNetState(int state);

	
}
