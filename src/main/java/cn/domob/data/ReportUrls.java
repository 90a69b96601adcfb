/*
 * Persists report endpoints and the model version from a config in one private preferences file,
 * and reads them back by key. save writes model_v plus every key of the config's report object as
 * a string. The getters read fixed keys and return null when a key is absent, except the model
 * version, which defaults to an empty string.
 */
package cn.domob.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 上报地址和配置模型版本，取自配置（请求类型9），存在 SharedPreferences 中
 */
final class ReportUrls {
	private static final ReportUrls instance = new ReportUrls();

	static ReportUrls getInstance() {
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("domob_report_urls", Context.MODE_PRIVATE);
	}

	static void save(Context context, AdConfig config) {
		SharedPreferences.Editor editor = prefs(context).edit();
		// With a null version, putString acts as remove, so an older stored version is cleared.
		editor.putString("model_v", config.getModelVersion());
		JSONObject urls = config.getReportUrls();
		// A config without a report object writes no URLs, and keys saved by earlier configs stay
		// as they were.
		for (Iterator keys = urls == null ? null : urls.keys(); keys != null && keys.hasNext();) {
			String key = (String) keys.next();
			editor.putString(key, urls.optString(key));
		}
		// commit writes synchronously on the calling thread, so the getters see the new values as
		// soon as save returns.
		editor.commit();
	}

	static String getModelVersion(Context context) {
		return prefs(context).getString("model_v", "");
	}

	static String getImpressionUrl(Context context) {
		return prefs(context).getString("imp", null);
	}

	static String getClickUrl(Context context) {
		return prefs(context).getString("clk", null);
	}

	static String getDownloadUrl(Context context) {
		return prefs(context).getString("dl", null);
	}

	static String getReportUrl(Context context) {
		return prefs(context).getString("rp", null);
	}

	// 以下为视频路径的上报地址
	static String getDetailReportUrl(Context context) {
		return prefs(context).getString("detail", null);
	}

	static String getEventReportUrl(Context context) {
		return prefs(context).getString("event", null);
	}

	static String getActionReportUrl(Context context) {
		return prefs(context).getString("action", null);
	}
}
