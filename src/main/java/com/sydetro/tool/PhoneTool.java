/*
 * Wraps Android device services for the game behind a lazily created singleton. init must come
 * first: it stores the Activity that most instance methods use for system services, intents and
 * toasts, and it sets the GameConfig test and log flags from a properties file in the cache
 * directory. For a pay SMS, sendPaySms puts a random token in paySmsToken and in the sent
 * broadcast; SmsSentReceiver accepts only that token and then reports the result to native code
 * through GameJniTools.CallGamePayBilling. The other methods read device, network, location and
 * SIM data, open SMS, browser or share screens, and build WX SDK share requests with 64x64 PNG
 * thumbnails.
 */
package com.sydetro.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.sydetro.config.GameConfig;
import com.sydetro.jni.GameJniTools;
import com.sydetro.meizhirun.MZRun;
import com.sydetro.meizhirun.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// 手机接口工具类
public final class PhoneTool {
	/**
	 * Set only by init; SmsSentReceiver also reads it to show its failure toast.
	 */
	Activity activity;
	/**
	 * Token of the latest pay SMS; SmsSentReceiver sets it back to null once it has reported that
	 * send's result.
	 */
	String paySmsToken;

	private PhoneTool() {
	}

	private static PhoneTool instance = null;

	/**
	 * Creates the instance on the first call and returns the same one on every later call.
	 */
	public static PhoneTool getInstance() {
		if (instance == null)
			instance = new PhoneTool();
		return instance;
	}

	// 初始化，保存activity并读取调试配置
	public final void init(Activity activity) {
		this.activity = activity;
		// Both flags are reset first, so a missing file, missing keys or a read error leave test
		// and log modes off.
		GameConfig.testMode = false;
		GameConfig.logEnabled = false;

		// 从SD卡读取luyoudebug.txt配置调试
		String cache = PhoneTool.getCacheDirectory();
		// getCacheDirectory creates the folder when needed and returns a path ending in a slash,
		// so the file name is joined directly.
		File f = new File(cache, "luyoudebug.txt");
		if (f.exists()) {
			try {
				Properties prop = new Properties();
				InputStream in = new FileInputStream(f);
				// 读取属性列表
				prop.load(in);
				// Only the exact lowercase value true turns a flag on; testNet=TRUE leaves
				// testMode false.
				if ("true".equals(prop.getProperty("testNet")))
					GameConfig.testMode = true;
				if ("true".equals(prop.getProperty("openLog")))
					GameConfig.logEnabled = true;
				in.close();
			} catch (Exception e) {
			}
		}
	}

	// 获取平台号
	public static String getChannel(Context context) {
		// The XML comes from the class loader's resources; if it is null, getBytes throws and the
		// catch below leads to a null result.
		String xml = readAssetText(context, "mmiap.xml");
		String channel = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					// Each channel element overwrites the one before, so with several elements the
					// text of the last is returned.
					if ("channel".equals(parser.getName())) {
						// nextText leaves the parser on the END_TAG, so the next() below continues
						// after the element.
						channel = parser.nextText();
					}
					break;
				default:
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
		}
		// Null when the resource is missing or can't be parsed, or when it has no channel element.
		return channel;
	}

	// 读取文本
	private static String readAssetText(Context context, String assetName) {
		if (context == null || assetName == null)
			return null;
		try {
			// The name is looked up on the class path of the Context's class.
			InputStream inputStream = context.getClass().getClassLoader()
					.getResourceAsStream(assetName);
			if (inputStream != null) {
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				while (reader.ready()) {
					// Each line is appended without its line break, so the lines "<a>" and "<b>"
					// become "<a><b>".
					stringBuilder.append(reader.readLine());
				}
				reader.close();
				return stringBuilder.toString();
			} else
				return null;
		} catch (Exception e) {
			return null;
		}
	}

	// 显示发送短信Activity，android会将短信内容复制到编辑框
	// content为发送的内容
	public final void openSmsComposer(String content) {
		// An smsto: URI with no number leaves the recipient for the user to choose, and sms_body
		// fills in the text.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", content);
		activity.startActivity(intent);
	}

	// 发送付费短信，异步调用，回调结果在JNI方法CallGamePayBilling参数
	// number为接收号码，content是发送的短信内容
	public final boolean sendPaySms(String number, String content) {
		// Always returns false; the outcome reaches native code later through SmsSentReceiver, or
		// at once as (false, 1) if any step here throws.
		try {
			SmsManager sManager = SmsManager.getDefault();
			String SENT_SMS_ACTION = "SENT_SMS_ACTION";
			Intent sentIntent = new Intent(SENT_SMS_ACTION);
			// Two random longs in hex make a token of up to 32 hex digits; toHexString drops
			// leading zeros, so 0x0f gives f.
			SecureRandom random = new SecureRandom();
			paySmsToken = Long.toHexString(random.nextLong())
					+ Long.toHexString(random.nextLong());
			sentIntent.putExtra("pay_token", paySmsToken);
			// setPackage limits delivery of the sent broadcast to receivers in this app's package.
			sentIntent.setPackage(activity.getPackageName());
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so it carries the newest token.
			PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0,
					sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The receivers must be registered before sendTextMessage, or an early sent result
			// could arrive with nothing listening. A new pair is registered on every call; the first
			// receiver that reports the result uses up the token, so each result is reported once.
			activity.registerReceiver(new SmsSentReceiver(this),
					new IntentFilter(SENT_SMS_ACTION));
			// 注册短信被接收广播监听接口
			String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
			Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
			// The delivery PendingIntent carries no token or package, and its receiver only logs.
			PendingIntent deliverPI = PendingIntent.getBroadcast(activity, 0,
					deliverIntent, 0);
			activity.registerReceiver(new SmsDeliveredReceiver(this),
					new IntentFilter(DELIVERED_SMS_ACTION));
			// 发送短信。一定要先注册广播
			sManager.sendTextMessage(number, null, content, sentPI, deliverPI);
		} catch (Exception e) {
			// Same arguments as the failure report in SmsSentReceiver.
			GameJniTools.CallGamePayBilling(false, 1);
			e.printStackTrace();
		}
		return false;
	}

	// 用浏览器打开网页
	public final boolean openWebPage(String url, boolean useBrowser) {
		// Fallback page, used when url is null or empty.
		String urlStr = "http://www.studio.example/gamemobile/index.html";
		if (url != null && url.length() > 0)
			urlStr = url;
		// true opens the page in an external viewer through ACTION_VIEW; false shows it in a
		// fullscreen WebDialog inside the app.
		if (useBrowser) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(urlStr);
			intent.setData(content_url);
			activity.startActivity(intent);
		} else {
			final WebDialog dialog = new WebDialog(activity,
					android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.loadUrl(urlStr);
		}
		// Always true; if no app handles ACTION_VIEW, startActivity throws instead of this method
		// returning false.
		return true;
	}

	// 获取SIM卡的IMEI 国际移动设备身份码
	public final String getImei() {
		// The empty string means unavailable, both when init hasn't run and when the system
		// returns null.
		String imei = "";
		if (activity == null) {
			return imei;
		}
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		if (null == imei) {
			imei = "";
		}
		Log.v("tool", "imei:" + imei);
		return imei;
	}

	// 获取SIM卡的IMSI 国际移动用户识别码
	public final String getImsi() {
		String imsi = "";
		if (activity == null) {
			return imsi;
		}
		TelephonyManager telephonyManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = telephonyManager.getSubscriberId();
		if (null == imsi) {
			imsi = "";
		}
		Log.v("tool", "imsi:" + imsi);
		return imsi;
	}

	// 分享网页到微信，"||"之后的文字为链接地址
	public final void shareWebpageToWeixin(String shareText) {
		String url = "";
		try {
			if (shareText.length() > 4) {
				int fi = shareText.indexOf("||");
				if (fi > 0)
					url = shareText.substring(fi + 2);
			}
		} catch (Exception e) {
		}
		// A URL shorter than 4 characters is replaced by the default download page, which carries
		// GameConfig.channel.
		if (url.length() < 4)
			url = "http://www.studio.example/down/index.php?type=3&channel="
					+ GameConfig.channel + "&ver=1.3.0";
		try {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.title = "妹纸大冒险";
			// The whole text, including the || part, becomes the description.
			msg.description = shareText;

			Bitmap thumb = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.mzmain);
			// The thumbnail is scaled to 64x64 whatever its aspect ratio; the source is recycled
			// next, and toPngBytes recycles the scaled copy.
			Bitmap newBp = Bitmap.createScaledBitmap(thumb, 64, 64, true);
			thumb.recycle();
			msg.thumbData = toPngBytes(newBp);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "img" + System.currentTimeMillis();
			req.message = msg;
			// The session scene sends to a chat, while shareImageToWeixin uses the timeline scene.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			// If getWxApi returns null, this call throws and the catch shows the not-supported
			// toast.
			MZRun.getInstance().getWxApi().sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "亲，暂不支持微信邀请和分享",
					Toast.LENGTH_SHORT).show();
		}
	}

	// 分享图片到微信
	public final void shareImageToWeixin(String imagePath) {
		// Paths shorter than 2 characters are ignored without any message.
		if (imagePath.length() < 2)
			return;
		try {
			File f = new File(imagePath);
			if (!f.exists()) {
				Toast.makeText(activity, "亲，分享失败，请检查SD卡",
						Toast.LENGTH_SHORT).show();
				return;
			}
			WXImageObject imageObject = new WXImageObject();
			imageObject.setImagePath(imagePath);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imageObject;
			msg.title = "妹纸大冒险";

			// decodeFile returns null for an image it can't decode, so createScaledBitmap then
			// throws into the catch below.
			Bitmap thumb = BitmapFactory.decodeFile(imagePath);
			Bitmap newBp = Bitmap.createScaledBitmap(thumb, 64, 64, true);
			thumb.recycle();
			msg.thumbData = toPngBytes(newBp);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "img" + System.currentTimeMillis();
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			MZRun.getInstance().getWxApi().sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "亲，暂不支持微信分享",
					Toast.LENGTH_SHORT).show();
		}
	}

	// bitmap转png字节并回收bitmap
	private static byte[] toPngBytes(Bitmap bmp) {
		byte[] results = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so quality 100 has no effect; the bitmap is recycled afterwards, so
		// callers must not use it again.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		bmp.recycle();
		results = baos.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect, and the bytes were already copied
			// out.
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	// 使用Intent分享文字
	public final void shareTextByIntent(String shareText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "好友推荐");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// createChooser always shows the app picker titled 邀请分享, even if the user has a default
		// app for the action.
		activity.startActivity(Intent.createChooser(intent, "邀请分享"));
	}

	// 判断当前是否有网络连接
	public final boolean isNetworkAvailable() {
		ConnectivityManager internet = (ConnectivityManager) activity
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = internet.getActiveNetworkInfo();
		// Uses isAvailable, not isConnected, so a network that could connect counts even before it
		// is connected.
		return netWorkInfo != null && netWorkInfo.isAvailable();
	}

	// 获取网络类型：1为wifi，2为移动网络，0为无网络
	public final byte getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without that radio has no NetworkInfo for it.
		State mobile = mobileInfo != null ? mobileInfo.getState() : State.UNKNOWN;
		State wifi = wifiInfo != null ? wifiInfo.getState() : State.UNKNOWN;
		// Wifi is checked first, so with both networks up the result is 1; CONNECTING counts as
		// connected for both.
		if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
			return 1;
		} else if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
			return 2;
		}
		return 0;
	}

	// 获取设备型号，系统版本，可用内存等
	public final String getDeviceInfo() {
		// Format n=model|s=release|m=NNNMB|son=operator; after an exception, the part built so far
		// is returned.
		StringBuffer buffer = new StringBuffer();
		try {
			// 手机型号
			String modle = android.os.Build.MODEL;
			// 操作系统版本
			String release = android.os.Build.VERSION.RELEASE;
			buffer.append("n=").append(modle).append("|");
			buffer.append("s=").append(release).append("|");
			// 可用内存
			buffer.append("m=").append(getAvailableMemory(activity))
					.append("|");
			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 运营商
			String son = telephonyManager.getSimOperatorName(); // 手机卡服务商名称
			buffer.append("son=").append(son);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	// 获取可用内存大小
	@SuppressWarnings("deprecation")
	@SuppressLint("ServiceCast")
	private static String getAvailableMemory(Context context) {
		String availMem = "";
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// Bytes become whole megabytes, rounded down: 1,572,864,000 bytes gives 1500MB.
			availMem = String.valueOf(mi.availMem / (1024 * 1024)) + "MB";
		} catch (Exception e) {
		}
		return availMem;
	}

	// 获取位置信息
	public final String getLocationInfo() {
		StringBuffer buffer = new StringBuffer();
		try {
			LocationManager locationManager = (LocationManager) activity
					.getSystemService(Activity.LOCATION_SERVICE);
			// 查找到服务信息
			Criteria criteria = new Criteria();
			// Asks for a free, low-power, coarse provider; getBestProvider with true looks only at
			// enabled providers.
			criteria.setCostAllowed(false);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);

			String provider = locationManager.getBestProvider(criteria, true); // 获取最佳位置服务
			Log.i("8023", "------位置服务：" + provider);
			// With no enabled provider, or with no cached fix, the result is an empty string; a
			// fix gives provider|lat|lon, such as network|31.2|121.5.
			if (provider == null)
				return buffer.toString();
			// Only the cached fix is read and no update is requested, so the value can be old or
			// missing.
			Location location = locationManager.getLastKnownLocation(provider); // 获取最后已知位置
			if (location == null)
				return "";
			Log.i("8023", "-------" + location);

			// 获取纬度，经度
			double lat = location.getLatitude(); // 纬度
			double lon = location.getLongitude(); // 经度
			buffer.append(provider).append("|").append(lat).append("|")
					.append(lon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	// 振动
	public final void vibrate() {
		if (activity == null) {
			return;
		}
		try {
			Vibrator vibrator = (Vibrator) activity
					.getSystemService(Activity.VIBRATOR_SERVICE);
			vibrator.vibrate(500); // 振动500毫秒
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取sd卡缓存目录
	public static String getCacheDirectory() {
		// Computed on the first call and then cached; the result always ends with a slash.
		if (cacheDir == null || cacheDir.length() <= 0) {
			cacheDir = Environment.getExternalStorageDirectory().getPath()
					+ "/mzdmx";
			File file = new File(cacheDir);
			if (!file.exists())
				file.mkdirs();
			cacheDir += "/";
		}
		return cacheDir;
	}

	/**
	 * Empty until getCacheDirectory first runs; init reads it through that method.
	 */
	private static String cacheDir = "";

	// 是否为晚上
	public static boolean isNightTime() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Night is hours 20 through 6 inclusive, in the device's local time; 7:00 to 19:59 counts
		// as day.
		return hour < 7 || hour > 19;
	}

}
