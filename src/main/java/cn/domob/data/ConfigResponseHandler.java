/*
 * Turns the result of a configuration request into a callback on the requester's configListener.
 * It reports a connection error, a server error or a parameter error through onError, or passes
 * the parsed AdConfig to onResponse. The handler keeps the request parameters so the reply can be
 * matched against the order id that was sent. Every branch checks the listener for null, so with
 * no listener the result is dropped.
 */
package cn.domob.data;

import java.util.HashMap;

/*
 * 普通调用广告回调
 */
final class ConfigResponseHandler implements ResultCallback {
  final OfferWallRequester owner;
  final HashMap params;

  ConfigResponseHandler(OfferWallRequester requester, HashMap paramsMap) {
    owner = requester;
    params = paramsMap;
  }

  @Override
  public final void onResult(AsyncPostRequest request) {
    if (request != null) {
      String returnStr = request.getResponse();
      OfferWallRequester.logger
          .verbose();
      if (returnStr == null || returnStr.length() == 0) {
        if (owner.configListener != null) {
          owner.configListener.onError(owner.getConnectionError());
        }
        return;
      }
      // Any reply containing the substring "error" is treated as a server error body before
      // decoding is tried.
      if (returnStr.contains("error")) {
        OErrorInfo info = OErrorInfo.parse(returnStr);
        if (owner.configListener != null) {
          owner.configListener.onError(info);
        }
      } else {
        String originalResult = OfferWallRequester.decodeMessage(returnStr);
        OfferWallRequester.logger
            .verbose();
        AdConfig config = AdConfig.parse(originalResult);

        // 检测订单号是否相同
        if (config == null || !params.get("orid").equals(config.getOrid())) {
          if (owner.configListener != null) {
            owner.configListener.onError(owner.getParamError());
          }
        } else {
          if (owner.configListener != null) {
            owner.configListener.onResponse(config);
          }
        }
      }
    } else {
      OfferWallRequester.logger.warn();
      if (owner.configListener != null) {
        owner.configListener.onError(owner.getConnectionError());
      }
    }
  }
}
