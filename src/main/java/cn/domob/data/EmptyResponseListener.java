/*
 * Accepts a request result and does nothing with it, whatever the status.
 */
package cn.domob.data;

/*
 * 空请求回调
 */
final class EmptyResponseListener implements ResultCallback {
  @Override
  public final void onResult(AsyncPostRequest request) {
    if (request != null && request.getStatusCode() == 200) {
    }
  }
}
