/*
 * Logs verbosely for a request with status 200 and ignores every other result.
 */
package cn.domob.data;

/*
 * 广告内容获取记录回调
 */
final class SuccessLoggingListener implements ResultCallback {
  @Override
  public final void onResult(AsyncPostRequest request) {
    if (request != null && request.getStatusCode() == 200) {
      ReportSender.logger.verbose();
    }
  }
}
