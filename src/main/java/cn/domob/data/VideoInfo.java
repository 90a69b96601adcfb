/*
 * Holds one video entry parsed from a JSON object, with a back-reference to the VideoResponse that
 * created it. Every field is read once in the constructor and exposed through getters. rid and the
 * target URL come from the query string of the video URL, and imp_progress is turned into a map by
 * VideoResponse.parseImpProgress.
 */
package cn.domob.data;

import android.net.Uri;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoInfo {
	private String id; // 视频id
	private String point;
	private String autoClose;
	private String prompt;
	private String tr;
	private String impMin;
	private JSONArray freq; // 视频频率
	private String detail;
	private String detailType;
	private String url; // 视频url
	private String rid; // 视频url中的rid
	private String targetUrl; // 视频url中的url参数
	private HashMap impProgressMap; // imp_progress 解析结果
	final VideoResponse response;

	/**
	 * optString yields "" for absent keys, so these string fields are never null; freq is null
	 * when the key is absent or not an array.
	 */
	VideoInfo(VideoResponse videoData, JSONObject videoObject) {
		response = videoData;
		id = videoObject.optString("id");
		point = videoObject.optString("point");
		tr = videoObject.optString("tr");
		autoClose = videoObject.optString("auto_close");
		prompt = videoObject.optString("prompt");
		impMin = videoObject.optString("imp_min");
		freq = videoObject.optJSONArray("freq");
		url = videoObject.optString("url");
		detail = videoObject.optString("detail");
		detailType = videoObject.optString("detail_type");
		impProgressMap = VideoResponse
				.parseImpProgress(videoObject
						.optJSONObject("imp_progress"));
		Uri uri = Uri.parse(url);
		rid = uri.getQueryParameter("rid");
		targetUrl = uri.getQueryParameter("url");
	}

	public final String getId() {
		return id;
	}

	public final String getPoint() {
		return point;
	}

	public final String getTr() {
		return tr;
	}

	public final String getImpMin() {
		return impMin;
	}

	public final JSONArray getFreq() {
		return freq;
	}

	public final String getUrl() {
		return url;
	}

	public final String getRid() {
		return rid;
	}

	public final String getTargetUrl() {
		return targetUrl;
	}

	public final HashMap getImpProgressMap() {
		return impProgressMap;
	}

	/**
	 * autoClose, prompt, detail and detailType have no getters and are exposed only through this
	 * string.
	 */
	@Override
	public final String toString() {
		return "VideoInfo [id=" + id + ", point=" + point + ", tr=" + tr
				+ ", auto_close=" + autoClose + ", prompt=" + prompt
				+ ", imp_min=" + impMin + ", freq=" + freq + ", url=" + url
				+ ", detail_type=" + detailType + ", mVideoImpProgressMap="
				+ impProgressMap + ", detail=" + detail + "]";
	}
}
