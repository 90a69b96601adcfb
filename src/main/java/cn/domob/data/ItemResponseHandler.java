/*
 * Turns the result of a single-item request into a callback on the requester's itemListener. A
 * null request or an empty body gives a connection error, a body containing "error" gives a parsed
 * server error, and a reply that fails to parse or carries another order id gives a parameter
 * error. Otherwise the ItemResponse goes to onResponse. With no listener set, the result is
 * dropped.
 */
package cn.domob.data;

import java.util.HashMap;

/*
 * 单条广告请求回调
 */
final class ItemResponseHandler implements ResultCallback {
  final OfferWallRequester owner;
  final HashMap params;

  ItemResponseHandler(OfferWallRequester requester, HashMap paramsMap) {
    owner = requester;
    params = paramsMap;
  }

  @Override
  public final void onResult(AsyncPostRequest request) {
    if (request != null) {
      String returnStr = request.getResponse();
      if (returnStr == null || returnStr.length() == 0) {
        if (owner.itemListener != null) {
          owner.itemListener.onError(owner.getConnectionError());
        }
        return;
      }
      if (returnStr.contains("error")) {
        OErrorInfo info = OErrorInfo.parse(returnStr);
        if (owner.itemListener != null) {
          owner.itemListener.onError(info);
        }
      } else {
        String originalResult = OfferWallRequester.decodeMessage(returnStr);
        ItemResponse response = ItemResponse.parse(originalResult);
        // 根据orid校验
        if (response == null || !params.get("orid").equals(response.getOrid())) {
          if (owner.itemListener != null) {
            owner.itemListener.onError(owner.getParamError());
          }
        } else {
          if (owner.itemListener != null) {
            owner.itemListener.onResponse(response);
          }
        }
      }
    } else {
      OfferWallRequester.logger.warn();
      if (owner.itemListener != null) {
        owner.itemListener.onError(owner.getConnectionError());
      }
    }
  }
}
