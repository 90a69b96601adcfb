/*
 * Static helpers for the push service, with no state of their own. They register this app's
 * manifest appId in the PushDataStore and AppStore singletons and send results to bound apps
 * through the Messengers in AoeService.appMap, with broadcasts as the other route. They also read
 * network and SIM state, and encrypt, hash and decode payloads. initialize runs loadVersions
 * first, and both do nothing when getAppId returns null.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.AoeService;
import com.synolor.gegw.aoi.protocol.ResultCode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 推送 SDK 的公共工具：应用登记、给应用回消息、设备信息、负载加解密（AES，密钥为 passkey 字节）
 */
public final class PushHelper {
	/** manifest 里本应用推送 appId 的 meta-data 名 */
	public static final String APP_ID_META = "AOE_APPID";
	/**
	 * Class name matched against running services and stored in this app's AoeVersion entry.
	 */
	private static final String SERVICE_NAME = "com.cmcc.aoe.AoeService";
	/**
	 * Version text stored with this app's AoeVersion entry.
	 */
	private static final String SDK_VERSION = "0.9.0";

	// ---- 应用登记 ----

	public static void initialize(Context context) {
		// Repeated initialize calls add nothing: both steps look the appId up before adding.
		loadVersions(context);
		String appId = getAppId(context);
		// An AppInfo already stored for the same appId is left as is, so duplicates are never
		// added.
		if (appId != null && getAppStore(context).getAppInfo(appId) == null) {
			getAppStore(context).add(new AppInfo(appId, context.getPackageName()));
		}
	}

	/** 登记本应用自己的 AoeService */
	public static void loadVersions(Context context) {
		String appId = getAppId(context);
		if (appId != null && PushDataStore.getInstance(context).findByKey(appId) == null) {
			// Fourteen-digit time text, year through second, in the device's default time zone.
			String addTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			PushDataStore.getInstance(context).add(new AoeVersion(SDK_VERSION, context.getPackageName(), appId, addTime, SERVICE_NAME));
		}
	}

	/**
	 * Reads the appId from this package's manifest meta-data; null when there is no meta-data
	 * bundle, no such key, or the package lookup fails.
	 */
	public static String getAppId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(APP_ID_META);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * True when any running service, from any package, has the class name SERVICE_NAME; only the
	 * first 100 services the system reports are checked.
	 */
	public static boolean isAoeAvailable(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(100)) {
			if (SERVICE_NAME.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a service by explicit package and class name; the result of startService is not
	 * checked.
	 */
	public static void startAoeService(Context context, String pkgName, String serviceName) {
		Intent intent = new Intent();
		intent.setClassName(pkgName, serviceName);
		context.startService(intent);
	}

	public static AppStore getAppStore(Context context) {
		return AppStore.getInstance(context);
	}

	/**
	 * Null when AppStore has no entry for appId, which makes broadcastToApp leave the package
	 * unrestricted.
	 */
	public static String findPackageName(Context context, String appId) {
		AppInfo info = getAppStore(context).getAppInfo(appId);
		return info == null ? null : info.getPkgName();
	}

	/**
	 * appId is not consulted: the icon is this application's own, falling back to the platform
	 * default icon when the application declares none (id 0).
	 */
	public static int getIconResId(Context context, String appId) {
		int icon = context.getApplicationInfo().icon;
		return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
	}

	// ---- 给应用回消息（Messenger），收不到时广播 ----

	/** 结果码为 null 时，"post" 视为成功(200)，其他类型视为失败 */
	public static void sendToApp(Context context, String appId, String type, byte[] data, ResultCode code) throws RemoteException {
		Bundle b = new Bundle();
		b.putString("appid", appId);
		b.putString("type", type);
		// A given ResultCode always wins; e.g. type "reg" with a null code sends -1.
		b.putInt("errorCode", code != null ? code.getCode() : "post".equals(type) ? 200 : -1);
		b.putByteArray("postData", data);
		// Message what: "reg" maps to 2, "unregister" to 25, anything else, "post" included, to 8.
		send(appId, "reg".equals(type) ? 2 : "unregister".equals(type) ? 25 : 8, b);
	}

	/**
	 * Registration success always carries errorCode 200 and the token, with what 2, the same code
	 * sendToApp uses for "reg".
	 */
	public static void sendRegResult(Context context, String appId, String type, String token) throws RemoteException {
		Bundle b = new Bundle();
		b.putString("appid", appId);
		b.putString("type", type);
		b.putInt("errorCode", 200);
		b.putString("token", token);
		send(appId, 2, b);
	}

	public static void sendNotiResp(Context context, String appId, int pushType, String pushProperty, String type, byte[] data,
			String msgId, String taskId) throws RemoteException {
		Bundle b = new Bundle();
		b.putString("appid", appId);
		b.putString("type", type);
		b.putInt("errorCode", 200);
		b.putInt("PushType", pushType);
		b.putString("PushProperty", pushProperty);
		b.putString("msgId", msgId);
		b.putString("taskId", taskId);
		// The payload becomes a String in the platform default charset; null data stays null.
		b.putString("notifyData", data == null ? null : new String(data));
		// Notification responses use what 5.
		send(appId, 5, b);
	}

	/**
	 * An appId with no Messenger in AoeService.appMap raises RemoteException before any message is
	 * built, so a caller can fall back to broadcastToApp.
	 */
	private static void send(String appId, int what, Bundle data) throws RemoteException {
		Messenger messenger = AoeService.appMap.get(appId);
		if (messenger == null) {
			throw new RemoteException("app not bound: " + appId);
		}
		// Message.obtain gives a pooled Message with no target; the Bundle rides in its data.
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		messenger.send(msg);
	}

	public static void broadcastToApp(Context context, String appId, String type, byte[] data, String msgId, String taskId,
			String pushType, String pushProperty) {
		// The action includes the appId, so only receivers registered for this app's action match.
		Intent intent = new Intent("com.cmcc.aoe.data." + appId);
		String pkgName = findPackageName(context, appId);
		// The package is set only when AppStore knows the app; otherwise every receiver of the
		// action can get it.
		if (pkgName != null) {
			intent.setPackage(pkgName);
		}
		intent.putExtra("appId", appId);
		intent.putExtra("type", type);
		intent.putExtra("data", data);
		intent.putExtra("msgId", msgId);
		intent.putExtra("taskId", taskId);
		intent.putExtra("PushType", pushType);
		intent.putExtra("PushProperty", pushProperty);
		context.sendBroadcast(intent);
	}

	/**
	 * Same broadcast as broadcastToApp; the pushProperty and pushType parameters come in a
	 * different order here and are passed on by name.
	 */
	public static void broadcastNotiResp(Context context, String appId, String type, byte[] data, String pushProperty,
			String pushType, String msgId, String taskId) {
		broadcastToApp(context, appId, type, data, msgId, taskId, pushType, pushProperty);
	}

	// ---- 设备与网络 ----

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * Null when the connectivity service is missing or no network is active; callers treat null as
	 * no network.
	 */
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * The APN is the active network's extra info; null without an active network.
	 */
	public static String getApn(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? null : info.getExtraInfo();
	}

	/**
	 * Case-insensitive suffix test, so an APN ending in "WAP" or "wap" counts.
	 */
	public static boolean isWapApn(Context context) {
		String apn = getApn(context);
		return apn != null && apn.toLowerCase().endsWith("wap");
	}

	/** 无卡或无权限时为 null */
	public static String getImsi(Context context) {
		try {
			// getSubscriberId needs phone-state permission; without it the SecurityException
			// becomes null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** 有效 IMSI：15 位数字 */
	public static boolean isMobileNumber(String imsi, Context context) {
		// Exactly 15 ASCII digits pass; 14 digits, any letter, or null fail.
		return imsi != null && imsi.matches("\\d{15}");
	}

	/**
	 * Milliseconds since boot, deep sleep included, as decimal text.
	 */
	public static String getWakeupTag(Context context) {
		return String.valueOf(SystemClock.elapsedRealtime());
	}

	/** 休眠结束时刻（毫秒）：现在起 5 分钟 */
	public static long getSleepTime(Context context) {
		// 5 * 60 * 1000 = 300000 ms added to wall-clock time; e.g. now = 1000 gives 301000.
		return System.currentTimeMillis() + 5 * 60 * 1000;
	}

	// ---- 协议 ----

	/** 队列消息的截止时间（毫秒文本）：现在起 5 分钟 */
	public static String nextTimeout() {
		// Same 300000 ms offset as getSleepTime, as decimal text.
		return String.valueOf(System.currentTimeMillis() + 5 * 60 * 1000);
	}

	/**
	 * One or more ASCII letters or digits only; null, empty or any punctuation fail.
	 */
	public static boolean isValid(String id) {
		return id != null && id.matches("[0-9A-Za-z]+");
	}

	/**
	 * Exactly 14 digits, a dot and 3 digits (18 characters): the 14-digit layout loadVersions
	 * writes, plus milliseconds.
	 */
	public static boolean isValidTimestamp(String text) {
		return text != null && text.matches("\\d{14}\\.\\d{3}");
	}

	/**
	 * Any cipher failure, e.g. a key not 16, 24 or 32 bytes long, comes back as an unchecked
	 * IllegalArgumentException.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Unlike encrypt, failures such as bad padding or a wrong key reach the caller as checked
	 * exceptions.
	 */
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	/**
	 * A new Cipher per call, AES/ECB with PKCS5 padding, keyed directly with the given bytes;
	 * ciphertext is the plaintext length rounded up to the next 16-byte multiple, e.g. 20 or 16
	 * bytes both become 32.
	 */
	private static Cipher cipher(int mode, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"));
		return c;
	}

	/** LID：种子的 MD5 十六进制；种子为 null 时为 null */
	public static String digest(String seed) {
		if (seed == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"))) {
				// b & 0xff maps the signed byte to 0..255, so %02x prints two lowercase hex
				// digits, e.g. byte -1 gives "ff"; the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are guaranteed on the Java platform, so failure is only rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes %XX sequences as UTF-8 and turns "+" into a space, e.g. "a+b%21" becomes "a b!".
	 */
	public static String decodeContent(String content) throws UnsupportedEncodingException {
		return URLDecoder.decode(content, "UTF-8");
	}
}
