/*
 * Error value built from a raw reply: it keeps the reply text and a code and message pair.
 */
package cn.domob.data;

import org.json.JSONObject;

/**
 * 请求和服务端交互的错误信息；服务端错误回复为 {"error":{"code":..,"message":..}}
 */
public final class OErrorInfo {
	private String content;
	private ResponseResult errorDetail;

	void setContent(String content) {
		this.content = content;
	}

	void setErrorDetail(ResponseResult detail) {
		this.errorDetail = detail;
	}

	static OErrorInfo parse(String body) {
		OErrorInfo info = new OErrorInfo();
		info.setContent(body);
		ResponseResult detail = new ResponseResult();
		try {
			// Throws when the body is not JSON or has no error object; the whole body then becomes
			// the message, so "error" prints as "OErrorInfo [null:error, content=error]".
			JSONObject error = new JSONObject(body).getJSONObject("error");
			detail.setErrorCode(error.optString("code"));
			detail.setErrorMessage(error.optString("message"));
		} catch (Exception e) {
			detail.setErrorMessage(body);
		}
		info.setErrorDetail(detail);
		return info;
	}

	@Override
	public String toString() {
		return "OErrorInfo [" + errorDetail + ", content=" + content + "]";
	}
}
