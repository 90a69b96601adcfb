/*
 * Holds the parsed config reply: order id, model version, report-URL object, the wall page's
 * resource URL and id, and the cache entries. parse fills it from JSON text and leaves absent
 * fields null; AdController keeps the result, and ReportUrls persists its version and URLs.
 */
package cn.domob.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置（请求类型9）：上报地址、模型版本、积分墙页面资源和缓存条目
 */
final class AdConfig {
	private String orid;
	private String modelVersion;
	private String resourceUrl;
	private String resourceId;
	private JSONObject reportUrls;
	private final ArrayList caches = new ArrayList();

	// 不是合法 JSON 时返回 null
	static AdConfig parse(String content) {
		AdConfig config = new AdConfig();
		try {
			// Any JSON error, including a cache entry that is not an object, discards the whole
			// config and returns null, never a partial one.
			JSONObject json = new JSONObject(content);
			config.orid = json.optString("orid", null);
			config.modelVersion = json.optString("model_v", null);
			config.reportUrls = json.optJSONObject("report");
			JSONObject resource = json.optJSONObject("resource");
			if (resource != null) {
				config.resourceUrl = resource.optString("url", null);
				config.resourceId = resource.optString("id", null);
			}
			JSONArray entries = json.optJSONArray("cache");
			for (int i = 0; entries != null && i < entries.length(); i++) {
				// Each entry gets this config as its owner, so the entries can reach it while the
				// loop is still filling it.
				config.caches.add(new AppInfoCache(config, entries.getJSONObject(i)));
			}
		} catch (Exception e) {
			return null;
		}
		return config;
	}

	String getOrid() {
		return orid;
	}

	String getModelVersion() {
		return modelVersion;
	}

	JSONObject getReportUrls() {
		return reportUrls;
	}

	String getResourceUrl() {
		return resourceUrl;
	}

	String getResourceId() {
		return resourceId;
	}
}
