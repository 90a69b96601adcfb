/*
 * Receives the parsed video reply or an error for the video request.
 */
package cn.domob.data;

/**
 * 视频广告（请求类型8）回调
 */
interface VideoResponseCallback {
	void onResponse(VideoResponse response);

	void onError(OErrorInfo error);
}
