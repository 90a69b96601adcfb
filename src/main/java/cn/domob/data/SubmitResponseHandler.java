/*
 * Turns a complaint-submit reply into one boolean for submitListener. The result is true only when
 * the decoded JSON reply echoes the orid that was sent. An empty reply, a server error or a decode
 * failure all report false.
 */
package cn.domob.data;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * 申诉提交（请求类型4）回调
 */
public class SubmitResponseHandler implements ResultCallback {
	final OfferWallRequester requester;
	final HashMap params;

	public SubmitResponseHandler(OfferWallRequester requester, HashMap params){
		this.requester = requester;
		this.params = params;
	}

	// 空回复为连接错误，含"error"为服务端错误，orid 不符为参数错误；只有 orid 相符才算提交成功
	@Override
	public final void onResult(AsyncPostRequest request) {
		String returnStr = request == null ? null : request.getResponse();
		boolean success = false;
		if (EncodeUtil.isEmpty(returnStr)) {
			requester.getConnectionError();
		} else if (returnStr.contains("error")) {
			OErrorInfo.parse(returnStr);
		} else {
			JSONObject reply = null;
			try {
				reply = new JSONObject(OfferWallRequester.decodeMessage(returnStr));
			} catch (Exception e) {
				OfferWallRequester.logger.error();
			}
			// optString returns null for a missing orid, so equals is false and the submit counts
			// as failed.
			success = reply != null && params.get("orid").equals(reply.optString("orid", null));
			if (!success) {
				requester.getParamError();
			}
		}
		if (!success) {
			OfferWallRequester.logger.warn();
		}
		// Called in every path when a listener is set, failures included.
		if (requester.submitListener != null) {
			requester.submitListener.onResult(success);
		}
	}
}
