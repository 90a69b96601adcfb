/*
 * Turns the result of a video request into a callback on the requester's videoListener. An empty
 * body or a null request gives a connection error, a body containing "error" gives a parsed server
 * error, and a parse failure or mismatched order id gives a parameter error. Otherwise the
 * VideoResponse goes to onResponse. With no listener set, the result is dropped.
 */
package cn.domob.data;

import java.util.HashMap;

/*
 * 广告异步调用回调
 */
final class VideoResponseHandler implements ResultCallback {
  final OfferWallRequester owner;
  final HashMap params;

  VideoResponseHandler(OfferWallRequester requester, HashMap paramsMap) {
    owner = requester;
    params = paramsMap;
  }

  @Override
  public final void onResult(AsyncPostRequest request) {
    if (request != null) {
      String returnStr = request.getResponse();
      OfferWallRequester.logger.info();
      if (returnStr == null || returnStr.length() == 0) {
        if (owner.videoListener != null) {
          owner.videoListener.onError(owner.getConnectionError());
        }
        return;
      }
      if (returnStr.contains("error")) {
        OErrorInfo info = OErrorInfo.parse(returnStr);
        if (owner.videoListener != null) {
          owner.videoListener.onError(info);
        }
      } else {
        String originalResult = OfferWallRequester.decodeMessage(returnStr);
        OfferWallRequester.logger
            .verbose();
        VideoResponse response = VideoResponse.parse(originalResult);
        // VideoResponse exposes its order id as getOrderId. The value must equal the "orid" sent
        // with the request.
        if (response == null || !params.get("orid").equals(
            response.getOrderId())) {
          if (owner.videoListener != null) {
            owner.videoListener.onError(owner.getParamError());
          }
        } else {
          if (owner.videoListener != null) {
            owner.videoListener.onResponse(response);
          }
        }
      }
    } else {
      OfferWallRequester.logger.warn();
      if (owner.videoListener != null) {
        owner.videoListener.onError(owner.getConnectionError());
      }
    }
  }
}
