/*
 * Parses a JSON ad response into an order id, a unit name, the raw first video object and a list
 * of VideoInfo entries, one per element of "videos". parse returns null when the JSON cannot be
 * read or any video element fails to build. A non-null result therefore has every entry built.
 * parseImpProgress is shared with VideoInfo for its "imp_progress" field.
 */
package cn.domob.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class VideoResponse {
	private String orderId;
	private String unitName;
	private JSONObject firstVideo;
	private ArrayList videos;

	private static Logger logger = new Logger(
			VideoResponse.class.getSimpleName());

	protected static VideoResponse parse(String content) {
		VideoResponse videoResponse = new VideoResponse();
		if (!videoResponse.parseJson(content)) {
			return null;
		}
		return videoResponse;
	}

	/**
	 * Maps each key to its values as strings; {"25":["a","b"]} gives "25" → ["a","b"], and an
	 * empty key maps to null. A value that is not an array throws JSONException, which ends the
	 * loop and returns the keys added so far.
	 */
	static HashMap parseImpProgress(JSONObject jsonObject) {
		HashMap impProgressMap = new HashMap();
		if (jsonObject != null) {
			try {
				Iterator keys = jsonObject.keys();
				while (keys.hasNext()) {
					// 每个key对应一个字符串数组
					String key = keys.next().toString();
					JSONArray jsonArray = jsonObject.getJSONArray(key);
					String[] impProgressStrArray = null;
					if (!EncodeUtil.isEmpty(key) && jsonArray != null) {
						impProgressStrArray = new String[jsonArray.length()];
						for (int i = 0; i < impProgressStrArray.length; i++) {
							impProgressStrArray[i] = jsonArray.getString(i);
						}
					}
					impProgressMap.put(key, impProgressStrArray);
				}
			} catch (JSONException e) {
				logger.printStackTrace();
			}
		}
		return impProgressMap;
	}

	private boolean parseJson(String json) {
		try {
			JSONObject response = new JSONObject(new JSONTokener(json));
			orderId = response.optString("orid");// 订单号
			unitName = response.optString("unit_name");
			JSONArray videosArray = response
					.optJSONArray("videos");

			// firstVideo stays null when "videos" is absent or empty.
			if ((videosArray != null) && (videosArray.length() > 0)) {
				firstVideo = videosArray.getJSONObject(0);
			}

			videos = new ArrayList();
			if (videosArray != null) {
				int length = videosArray.length();
				for (int i = 0; i < length; i++) {
					VideoInfo videoInfo = new VideoInfo(this,
							videosArray.getJSONObject(i));
					videos.add(videoInfo);
				}
			}
			return true;

		} catch (Exception e) {
			logger.printStackTrace();
		}
		return false;
	}

	public final JSONObject getFirstVideoObject() {
		return firstVideo;
	}

	/**
	 * Returns null when no video entries were parsed.
	 */
	public final VideoInfo getFirstVideo() {
		if (videos != null && !videos.isEmpty())
			return (VideoInfo) videos.get(0);
		else
			return null;
	}

	public final String getOrderId() {
		return orderId;
	}

	public final String getUnitName() {
		return unitName;
	}
}
