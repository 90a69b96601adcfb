/*
 * Receives the offer-list reply or an error for that request.
 */
package cn.domob.data;

/**
 * 积分墙列表（请求类型1）回调
 */
interface OfferListCallback {
	void onResponse(OfferResponse response);

	void onError(OErrorInfo error);
}
