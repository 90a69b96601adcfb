/*
 * Parses a single-item reply into its orid and an OfferItem built from the item object. A missing
 * item leaves getItem null, and an absent orid stays null.
 */
package cn.domob.data;

import org.json.JSONObject;

/**
 * 单条广告（请求类型2）：{orid, item:{...}}
 */
final class ItemResponse {
	private String orid;
	private OfferItem item;

	// 不是合法 JSON 时返回 null
	static ItemResponse parse(String content) {
		ItemResponse response = new ItemResponse();
		try {
			JSONObject json = new JSONObject(content);
			response.orid = json.optString("orid", null);
			JSONObject item = json.optJSONObject("item");
			if (item != null) {
				response.item = new OfferItem(null, item);
			}
		} catch (Exception e) {
			return null;
		}
		return response;
	}

	String getOrid() {
		return orid;
	}

	OfferItem getItem() {
		return item;
	}
}
