/*
 * Receives either the parsed config or an error for a config request.
 */
package cn.domob.data;

/**
 * 配置（请求类型9）回调
 */
interface AdConfigCallback {
	void onResponse(AdConfig config);

	void onError(OErrorInfo error);
}
