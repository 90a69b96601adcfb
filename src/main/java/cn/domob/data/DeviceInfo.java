/*
 * Static readers of device, screen, app and network facts used as request and report parameters.
 * The publisher and user ids are process-wide statics set by the AdController constructor. The
 * location readers delegate to the LocationHelper singleton. The version, MAC and network readers
 * catch platform failures and return 0 or null instead of throwing.
 */
package cn.domob.data;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备和应用信息：请求和上报的公共参数。发布者 id（即 app key）和用户 id 由 AdController 设置。
 */
final class DeviceInfo {
	static Logger logger = new Logger(DeviceInfo.class.getSimpleName());
	private static String publisherId;
	private static String userId;

	static void setIds(String publisher, String user) {
		publisherId = publisher;
		userId = user;
	}

	static String getPublisherId() {
		return publisherId;
	}

	static String getUserId() {
		return userId;
	}

	static String getUserAgent(Context context) {
		// Nine comma-separated fields, for example
		// "Android,<release>,<sdk>,<maker>,<model>,<brand>,<device>,<product>,<display>"; a comma
		// inside any build value would shift the fields.
		return "Android," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT + "," + Build.MANUFACTURER + ","
				+ Build.MODEL + "," + Build.BRAND + "," + Build.DEVICE + "," + Build.PRODUCT + "," + Build.DISPLAY;
	}

	// 签名要用，不返回 null
	static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, and the empty string keeps string building for the signature
		// from producing "null".
		return id == null ? "" : id;
	}

	static String getScreenOrientation(Context context) {
		// Only landscape gives "h"; portrait and undefined orientations both give "v".
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? "h" : "v";
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	static String getPackageName(Context context) {
		return context.getPackageName();
	}

	static int getVersionCode(Context context) {
		try {
			// Any lookup failure yields 0 instead of an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	// 取不到时返回 null
	static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A missing Wi-Fi service or connection info throws, and the catch turns that into
			// null.
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	static String getCoordinates(Context context) {
		// Null until a location fix or a cell lookup has stored something.
		return LocationHelper.getInstance().getCoordinates();
	}

	static long getCoordinatesTimestamp() {
		return LocationHelper.getInstance().getTimestamp();
	}

	// 没有连接时返回 null
	static String getNetworkType(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			// A lowercased type name, for example "wifi" or "mobile"; null when no network is
			// active.
			return info == null ? null : info.getTypeName().toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}
}
