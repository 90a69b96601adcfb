/*
 * Connects an app to a remote service through a bound Messenger and sends reports as broadcasts.
 * `init` stores the context, app id and callback, and registers a receiver for the service's
 * restart and unbind broadcasts. It then takes the first stored version, starts that service if
 * the helper reports it unavailable, and binds to it. `postData` sends what-7 messages through
 * `serviceMessenger`, which `setServiceMessenger` fills in. On any send failure it posts a what-8
 * error message to the SDK's own reply handler. `init` must run before the other instance methods,
 * since they use the context it stores.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import unnamed.AoeServiceConnection;
import unnamed.ServiceEventReceiver;
import unnamed.SdkEventHandler;
import unnamed.PushDataStore;
import unnamed.PushHelper;
import unnamed.AppInfo;
import unnamed.AoeVersion;

public class AoiSDK {

	private static final String TAG = "AoiSDK";
	public static final String APPTYPE_LAUNCH = "01";
	public static final String APPTYPE_EXIT = "02";
	public static final String APPTYPE_DATA_COST = "03";
	/**
	 * Holds this SDK; it is registered in `init` and unregistered in `destroy`.
	 */
	private ServiceEventReceiver receiver = new ServiceEventReceiver(this);
	/**
	 * Doubles as the init guard: `init` does its setup only while this is null.
	 */
	private AoiCallback callback;
	private Context context ;
	private String appId;
	/**
	 * AoeService Messenger
	 */
	private Messenger serviceMessenger = null;

	/**
	 * response data to service
	 */
	private Messenger replyMessenger = new Messenger(new SdkEventHandler(this));
	/**
	 * The same connection object is used by `init`, `rebindService` and `unbindOlderService`, so
	 * `unbindService` releases whichever binding was made last.
	 */
	private ServiceConnection serviceConnection = new AoeServiceConnection(this);
	/**
	 * Produces 14-digit timestamps, year through second, for the launch and exit reports.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * 检查返回码
	 */
	public static boolean isSuccessCode(AoiSDK sdk, int code) {
		// Only 200 counts as success; the `sdk` argument is not consulted.
		return code == 200;
	}

	private void unbindOlderService() {
		// Unbinds only once a messenger has been delivered. The messenger is cleared first, so a
		// later `postData` takes its error path.
		if (serviceMessenger != null) {
			serviceMessenger = null;
			if (serviceConnection != null && context != null) {
				context.unbindService(serviceConnection);
				Log.showTestInfo(TAG, "unBind older version AoeService");
			}
		}
	}

	private void sendReport(String key,String value){

		Intent i = new Intent("com.cmcc.aoe.business.report");
		i.putExtra("key", key);
		i.putExtra("appId", appId);

		if(value != null){
			i.putExtra("value", value);
		}
		// Needs the context stored by `init`.
		context.sendBroadcast(i);
	}
	/**
	 * 数据采集
	 */
	public int dataReport(String dataType, String value){
		// Exit sends key "02" and launch sends key "06", each with the current time; data cost
		// sends "03" with the caller's value. Any other type sends nothing. For example,
		// `dataReport("01", x)` sends key "06" and ignores x. The result is always 0.
		if(APPTYPE_EXIT.equals(dataType)){
			sendReport("02",dateFormat.format(new Date(System.currentTimeMillis())));
		} else if(APPTYPE_LAUNCH.equals(dataType)){
			sendReport("06",dateFormat.format(new Date(System.currentTimeMillis())));
		} else if(APPTYPE_DATA_COST.equals(dataType)){
			sendReport("03",value);
		}

		return 0;
	}

	/**
	 * this method be used to destroy the soft environment
	 */
	public void destroy() {
		// The receiver is unregistered first, then the service is unbound.
		context.unregisterReceiver(receiver);
		unbindOlderService();
	}

	public void reportData(Context context){
		// Unlike `sendReport`, this uses the given context and carries no appId or value.
		Intent i = new Intent("com.cmcc.aoe.business.report");
		i.putExtra("key", "report");
		context.sendBroadcast(i);
	}
	/**
	 * 初始化
	 */
	public void init(final Context context,String appId, AoiCallback callback) {
		if (this.callback == null) {
			// Flags init state 1 in the push settings before anything else is set up.
			AoiPushSetting.updateAoiInit(1, context);
			this.callback = callback;
			this.context = context;
			this.appId=appId;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.cmcc.aoe.service.ServiceRestartDone");
			intentFilter.addAction("com.cmcc.aoe.service.ServiceUnbind");
			// The receiver is registered before binding, so restart and unbind broadcasts that
			// arrive during the bind are seen.
			this.context.registerReceiver(receiver, intentFilter);

			PushHelper.initialize(this.context);

			List<AoeVersion> list = PushDataStore
					.getInstance(AoiSDK.this.context).getVersions();
			// With no stored version nothing is bound, `serviceMessenger` stays null, and
			// `postData` reports -1.
			if (list.size() != 0) {
				String pkgName = list.get(0).getPkgName();
				String serviceName = list.get(0).getServiceName();
				if(!PushHelper.isAoeAvailable(this.context)){
					PushHelper.startAoeService(AoiSDK.this.context, pkgName, serviceName);
				}
				Intent bindIntent = new Intent();
				bindIntent.setClassName(pkgName, serviceName);
				AoiSDK.this.context.bindService(bindIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	//把数据往服务发送；init 之后发不出去（如服务尚未连上）时经应答回调 onPostData(-1, postData)
	public void postData(byte[] postData){
		try{
			Bundle b = new Bundle();
			b.putString("appid", appId);
			b.putByteArray("postData", postData);
			// Message what 7, both args 0. `replyTo` lets the service answer into
			// `SdkEventHandler`.
			Message msg = Message.obtain(null, 7,
					0, 0);
			msg.replyTo = replyMessenger;
			msg.setData(b);
			serviceMessenger.send(msg);
		}catch(Exception e){
			e.printStackTrace();
			if(callback != null){
				// Failure is reported as what 8 with errorCode -1 and the original bytes, sent
				// locally, and only when a callback exists.
				Message failed = Message.obtain(null, 8);
				failed.getData().putInt("errorCode", -1);
				failed.getData().putByteArray("postData", postData);
				try{
					replyMessenger.send(failed);
				}catch(RemoteException re){
					re.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebinds the AoeService named in the rebind broadcast
	 */
	public static void rebindService(AoiSDK sdk, Intent intent) {
		// An unknown appId is added to both the data store and the app store. The SDK then binds
		// to the version's package and service whether or not it was new.
		AoeVersion version = (AoeVersion) intent.getSerializableExtra("rebind_aoe_version");
		if (PushDataStore.getInstance(
				sdk.context).findByKey(version.getAppId()) == null) {
			PushDataStore.getInstance(sdk.context)
					.add(version);
			AppInfo info = new AppInfo(version.getAppId(),
					version.getPkgName());
			PushHelper.getAppStore(sdk.context)
					.add(info);
		}
		Intent i = new Intent();
		i.setClassName(version.getPkgName(),
				version.getServiceName());
		sdk.context.bindService(i,
				sdk.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * These static accessors take the SDK instance as an argument to read or write its private
	 * fields.
	 */
	public static void setServiceMessenger(AoiSDK sdk, Messenger messenger) {
		sdk.serviceMessenger = messenger;
	}

	public static Messenger getReplyMessenger(AoiSDK sdk) {
		return sdk.replyMessenger;
	}

	public static Messenger getServiceMessenger(AoiSDK sdk) {
		return sdk.serviceMessenger;
	}

	public static Context getContext(AoiSDK sdk) {
		return sdk.context;
	}

	public static void unbind(AoiSDK sdk) {
		sdk.unbindOlderService();
	}

	public static AoiCallback getCallback(AoiSDK sdk) {
		return sdk.callback;
	}

	public static String getAppId(AoiSDK sdk){
		return sdk.appId;
	}

}
