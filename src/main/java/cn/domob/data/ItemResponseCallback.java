/*
 * Receives the parsed single-item reply or an error for that request.
 */
package cn.domob.data;

/**
 * 单条广告（请求类型2）回调
 */
interface ItemResponseCallback {
	void onResponse(ItemResponse response);

	void onError(OErrorInfo error);
}
