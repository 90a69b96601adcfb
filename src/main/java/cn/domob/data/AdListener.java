/*
 * Implemented by the app to learn when a video ad has closed.
 */
package cn.domob.data;

/**
 * 视频广告的使用者：视频关闭时收到通知
 */
public interface AdListener {
	void onAdClose();
}
