/*
 * Builds encrypted request bodies for an offer-wall backend and posts them in the background, one
 * entry method per request type code. Each requestTypeN stores the caller's listener in that
 * type's field, builds the body with buildParams and starts an AsyncPostRequest with a handler
 * that receives this requester and the caller's extra map. buildParams gathers device, app, screen
 * and locale values plus allowed extra keys, joins them, DES-encrypts the result into "msg" and
 * wraps it with plain outer fields. decodeMessage reverses this for a response's "msg" field. The
 * two error getters build fixed error objects with their own codes.
 */
package cn.domob.data;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import cn.domob.data.odin.OdinIdUtil;

class OfferWallRequester {
	/**
	 * Chosen once in the constructor; every request type posts to this same address.
	 */
	private String requestUrl;// 后台接口的地址
	Context context;
	/**
	 * Both error fields are replaced with new objects by each error getter, so an error object
	 * returned earlier is not changed by a later call.
	 */
	private OErrorInfo errorInfo; // 请求和服务端交互的情况，如连接异常时，存放错误信息。
	private ResponseResult errorDetail;// 请求和服务端交互的情况，如连接异常时，存放错误信息。
	/**
	 * One listener per request type; a later call of the same type replaces the listener stored by
	 * the earlier one.
	 */
	OfferListCallback offerListener;// 请求后，返回后的结果分析后，回调函数。
	ItemResponseCallback itemListener;// 请求后，返回后的结果分析后，回调函数。
	SubmitResultListener submitListener; // 请求后，返回后的结果分析后，回调函数。
	VideoResponseCallback videoListener;// 请求后，返回后的结果分析后，回调函数。
	AdConfigCallback configListener;// 请求后，返回后的结果分析后，回调函数。
	static Logger logger = new Logger(
			OfferWallRequester.class.getSimpleName());// 日志类。

	/**
	 * 构造函数，主要是生成请求URl地址。
	 * 
	 * @param context
	 */
	OfferWallRequester(Context context) {
		this.context = context;
		String serverUrl = AdController.getServerUrl();
		// A configured server URL wins; the built-in default is used only when that URL is empty.
		if (EncodeUtil.isEmpty(serverUrl)) {
			this.requestUrl = EncodeUtil.formatUrl("http://r.ow.ads.example/ow/android/a");
		} else {
			this.requestUrl = AdController.getServerUrl();
		}
	}

	/**
	 * @param content
	 *            需要解密的内容
	 * @return 解密后的明文字符串。
	 */
	public static String decodeMessage(String content) {
		String result = null;

		// Parsing or decryption failures are caught and give null instead of an exception, so
		// callers must check for null.
		try {
			result = EncodeUtil.desDecrypt("njwftxr,xjtxrfw.",
					new JSONObject(new JSONTokener(content)).optString("msg", null));
		} catch (JSONException ex) {
			logger.error();
			result = null;
		} catch (Exception ex) {
			logger.error();
			result = null;
		}

		return result;
	}

	/**
	 * 生成请求的url参数
	 * 
	 * @param rt
	 *            请求的类型
	 * @return 生成的请求参数字符串
	 */
	private String buildParams(String rt, HashMap extra) {
		HashMap params = new HashMap();
		// The inner "sdk" value is always 20, whatever the caller passes.
		params.put("sdk", String.valueOf(20));
		params.put("rt", rt);
		(new StringBuilder()).append("rtparameter:").append(rt)
				.toString();
		logger.info();
		// Extra may be null; only these ten keys are copied from it, and any other key in the map
		// is ignored.
		if (extra != null) {
			int count = extra.size();
			(new StringBuilder()).append("参数个数:").append(count)
					.toString();
			logger.debug();
			if (extra.containsKey("model_v")) {
				params.put("model_v", extra.get("model_v"));
				(new StringBuilder()).append("model_vparameter:")
						.append(extra.get("model_v")).toString();
				logger.debug();
			}

			if (extra.containsKey("last_ts")) {
				params.put("last_ts", extra.get("last_ts"));
				(new StringBuilder()).append("last_tsparameter:")
						.append(extra.get("last_ts")).toString();
				logger.debug();
			}

			if (extra.containsKey("name")) {
				params.put("name", extra.get("name"));
				(new StringBuilder()).append("nameparameter:")
						.append(extra.get("name")).toString();
				logger.debug();
			}

			if (extra.containsKey("id")) {
				params.put("id", extra.get("id"));
				(new StringBuilder()).append("idparameter:")
						.append(extra.get("id")).toString();
				logger.debug();
			}

			if (extra.containsKey("email")) {
				params.put("email", extra.get("email"));
				(new StringBuilder()).append("emailparameter:")
						.append(extra.get("email")).toString();
				logger.debug();
			}

			if (extra.containsKey("cpt")) {
				params.put("cpt", extra.get("cpt"));
				(new StringBuilder()).append("cptparameter:")
						.append(extra.get("cpt")).toString();
				logger.debug();
			}

			if (extra.containsKey("orid")) {
				params.put("orid", extra.get("orid"));
				(new StringBuilder()).append("oridparameter:")
						.append(extra.get("orid")).toString();
				logger.debug();
			}

			if (extra.containsKey("cffd")) {
				params.put("cffd", extra.get("cffd"));
				(new StringBuilder()).append("cffdparameter:")
						.append(extra.get("cffd")).toString();
				logger.info();
			}

			if (extra.containsKey("iffd")) {
				params.put("iffd", extra.get("iffd"));
				(new StringBuilder()).append("iffdparameter:")
						.append(extra.get("iffd")).toString();
				logger.info();
			}

			if (extra.containsKey("cd")) {
				params.put("cd", extra.get("cd"));
				(new StringBuilder()).append("cdparameter:")
						.append(extra.get("cd")).toString();
				logger.info();
			}
		}

		// Timestamp in milliseconds, taken when the body is built, not when it is sent.
		params.put("ts", String.valueOf(System.currentTimeMillis()));
		String userAgent = DeviceInfo.getUserAgent(this.context);
		// Fallback used when no user agent is available, so "ua" is always present.
		if (userAgent == null) {
			userAgent = "Android,,,,,,,,";
		}

		params.put("ua", userAgent);
		String publisherId = DeviceInfo.getPublisherId();
		// Without a publisher id the "ipb" key is left out but the request is still built and
		// sent.
		if (publisherId != null && publisherId.length() > 0) {
			params.put("ipb", publisherId);
		} else {
			Log.e("XXRYMSDK", "publisher id is null or empty!");
		}

		params.put("idv", DeviceInfo.getDeviceId(this.context));
		params.put("v", "20140120-android-20131108");
		params.put("sv", "010101");
		String language = Locale.getDefault().getLanguage();
		String localeTag;
		if (language != null) {
			// Example: language "zh" and country "CN" give "zh-cn"; with an empty country the
			// result is "zh-".
			StringBuffer buffer = new StringBuffer();
			buffer.append(language.toLowerCase());
			String country = Locale.getDefault().getCountry();
			if (country != null) {
				buffer.append("-");
				buffer.append(country.toLowerCase());
			}

			localeTag = buffer.toString();
		} else {
			localeTag = "zh-cn";
		}

		params.put("l", localeTag);
		params.put("so", DeviceInfo.getScreenOrientation(this.context));
		params.put("sw", String.valueOf(DeviceInfo.getScreenWidth(this.context)));
		params.put("sh", String.valueOf(DeviceInfo.getScreenHeight(this.context)));
		params.put("sd", String.valueOf(DeviceInfo.getScreenDensity(this.context)));
		params.put("pb[identifier]", DeviceInfo.getPackageName(this.context));
		params.put("pb[version]",
				String.valueOf(DeviceInfo.getVersionCode(this.context)));
		// "pb[name]" and "c" are always sent, with empty values.
		params.put("pb[name]", "");
		params.put("platform", "android");
		params.put("c", "");
		String odin = OdinIdUtil.getOdin1(this.context.getApplicationContext());
		params.put("odin1", odin);
		// "dma" is added only when a MAC is returned; an empty MAC is sent as empty, otherwise it
		// is upper-cased (for example "aa:bb" becomes "AA:BB") and DES-encrypted.
		String mac = DeviceInfo.getMacAddress(this.context);
		if (mac != null) {
			String upperMac = mac.toUpperCase();
			String desKey = "dlh@zyjx,ayse.yx";
			(new StringBuilder()).append("des encode dma:").append(upperMac)
					.append("-->")
					.append(EncodeUtil.desEncrypt(desKey, mac.toUpperCase()))
					.toString();
			logger.debug();
			if (mac.equals("")) {
				params.put("dma", "");
			} else {
				params.put("dma",
						EncodeUtil.desEncrypt("dlh@zyjx,ayse.yx",
								mac.toUpperCase()));
			}
		}

		// "userid" appears only when a non-empty user id is set.
		if (!EncodeUtil.isEmpty(DeviceInfo.getUserId())) {
			params.put("userid", DeviceInfo.getUserId());
		}

		String coord = DeviceInfo.getCoordinates(this.context);
		// Coordinates and their timestamp are added together or not at all.
		if (coord != null) {
			params.put("d[coord]", coord);
			params.put("d[coord_timestamp]", String.valueOf(DeviceInfo.getCoordinatesTimestamp()));
		}

		String network = DeviceInfo.getNetworkType(this.context);
		if (network != null) {
			params.put("network", network);
		}

		(new StringBuilder()).append("请求类型:").append(rt).append("请求参数:")
				.append(params).toString();
		logger.debug();
		// The joined inner query is encrypted whole into "msg"; the outer map carries plain "sdk",
		// "prv" and an "sv" of "010000", distinct from the inner "010101".
		String query = EncodeUtil.joinParams(params);
		HashMap outer = new HashMap();
		outer.put("msg", EncodeUtil.desEncrypt("njwftxr,xjtxrfw.", query));
		outer.put("sdk", "20");
		outer.put("sv", "010000");
		outer.put("prv", "2");
		return EncodeUtil.joinParams(outer);
	}

	/**
	 * Error code "-1" with an empty content string, for failed connections.
	 */
	public final OErrorInfo getConnectionError() {
		this.errorInfo = new OErrorInfo();
		this.errorInfo.setContent("");
		this.errorDetail = new ResponseResult();
		this.errorDetail.setErrorCode("-1");
		this.errorDetail.setErrorMessage("Connection error");
		this.errorInfo.setErrorDetail(this.errorDetail);
		return this.errorInfo;
	}

	/**
	 * Type "4"; the handler also gets the extra map so it can use the caller's parameters.
	 */
	public final void requestType4(SubmitResultListener callback, HashMap extra) {
		this.submitListener = callback;
		String body = this.buildParams("4", extra);
		(new AsyncPostRequest(this.context, this.requestUrl, body, new SubmitResponseHandler(this, extra)))
				.start();
	}

	/**
	 * Type "8"; the handler is given this requester and the extra map.
	 */
	public final void requestType8(VideoResponseCallback callback, HashMap extra) {
		this.videoListener = callback;
		String body = this.buildParams("8", extra);
		(new StringBuilder()).append(this.requestUrl).append("参数:")
				.append(this.requestUrl).toString();
		logger.debug();
		(new AsyncPostRequest(this.context, this.requestUrl, body,
				new VideoResponseHandler(this, extra))).start();
	}

	/**
	 * Type "9"; same flow as the other request types, using the config listener.
	 */
	public final void requestType9(AdConfigCallback callback, HashMap extra) {
		this.configListener = callback;
		String body = this.buildParams("9", extra);
		(new StringBuilder()).append(this.requestUrl).append("参数:")
				.append(this.requestUrl).toString();
		logger.debug();
		(new AsyncPostRequest(this.context, this.requestUrl, body,
				new ConfigResponseHandler(this, extra))).start();
	}

	/**
	 * 请求后台（请求类型1）。
	 * 
	 * @param callback
	 *            请求返回的回调函数。
	 * @param params
	 *            自定义参数。
	 */
	public final void requestType1(OfferListCallback callback, HashMap params) {
		// The listener is stored before the request starts, so it is in place before any response
		// arrives.
		this.offerListener = callback;
		String body = this.buildParams("1", params);
		(new AsyncPostRequest(this.context, this.requestUrl, body, new OfferResponseHandler(
				this, params))).start();
	}

	public final void requestType2(ItemResponseCallback callback, HashMap params) {
		this.itemListener = callback;
		String body = this.buildParams("2", params);
		(new AsyncPostRequest(this.context, this.requestUrl, body, new ItemResponseHandler(this,
				params))).start();
	}

	/**
	 * Error code "3000" with an empty content string, for bad request parameters.
	 */
	public final OErrorInfo getParamError() {
		this.errorInfo = new OErrorInfo();
		this.errorInfo.setContent("");
		this.errorDetail = new ResponseResult();
		this.errorDetail.setErrorCode("3000");
		this.errorDetail.setErrorMessage("req param error.");
		this.errorInfo.setErrorDetail(this.errorDetail);
		return this.errorInfo;
	}
}
