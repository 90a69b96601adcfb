/*
 * Turns the result of an offer-list request into a callback on the requester's offerListener. An
 * empty body or a null request gives a connection error, a body containing "error" gives a parsed
 * server error, and a parse failure or mismatched order id gives a parameter error. Otherwise the
 * OfferResponse goes to onResponse. With no listener set, nothing is reported.
 */
package cn.domob.data;

import java.util.HashMap;

/*
 * 广告内容获取回调
 */
final class OfferResponseHandler implements ResultCallback {
  final OfferWallRequester owner;
  final HashMap params;

  OfferResponseHandler(OfferWallRequester requester, HashMap paramsMap) {
    owner = requester;
    params = paramsMap;
  }

  @Override
  public final void onResult(AsyncPostRequest request) {

    if (request != null) {
      String returnStr = request.getResponse(); 
      OfferWallRequester.logger.info();
      if (returnStr == null || returnStr.length() == 0) {
        if (owner.offerListener != null) {
          owner.offerListener.onError(owner.getConnectionError());
        }
        return;
      }
      if (returnStr.contains("error")) { // error is not statusCode.
        OErrorInfo info = OErrorInfo.parse(returnStr);
        if (owner.offerListener != null) {
          owner.offerListener.onError(info);
        }
      } else { 
        String originalResult = OfferWallRequester.decodeMessage(returnStr);
        // The requester's context is handed on, and OfferResponse.parse stores it in a static
        // field shared by all responses.
        OfferResponse response = OfferResponse.parse(originalResult,
            owner.context);
        if (response == null || !params.get("orid").equals(response.getOrid())) {
          if (owner.offerListener != null) {
            owner.offerListener.onError(owner.getParamError());
          }
        } else {
          if (owner.offerListener != null) {
            owner.offerListener.onResponse(response);
          }
        }
      }
    } else {
      OfferWallRequester.logger.warn();
      if (owner.offerListener != null) {
        owner.offerListener.onError(owner.getConnectionError());
      }
    }
  }
}
