/*
 * Implemented by the app to receive the error when the offer list fails to load.
 */
package cn.domob.data;

/**
 * 积分墙的使用者：列表请求失败时收到错误
 */
public interface OfferListener {
	void onError(OErrorInfo error);
}
