/*
 * Reports each download callback through ReportSender.sendEntranceReport with the task's type, url
 * and extra under one of three event names: start, success or failed. Finished and cached both
 * count as success, so a cached file is reported the same way as a fresh download. Failed,
 * connection failure, write failure, cancellation and invalid tasks all report
 * "res_download_failed" and cannot be told apart in the report. The controller supplies the
 * context for every report.
 */
package cn.domob.data;

import cn.domob.common.download.DownloadCallback;
import cn.domob.common.download.DownloadTask;

/*
 * 资源下载事件记录，通过 ReportSender 上报
 */
final class ResDownloadListener implements DownloadCallback {
  final AdController host;

  ResDownloadListener(AdController controller) {
    host = controller;
  }

  @Override
  public final void onFinished(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_success",
        task.type, task.url, task.extra);
  }

  @Override
  public final void onCached(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_success",
        task.type, task.url, task.extra);
  }

  @Override
  public final void onFailed(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_failed",
        task.type, task.url, task.extra);
  }

  @Override
  public final void onStarted(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_start",
        task.type, task.url, task.extra);
  }

  @Override
  public final void onConnectionFailed(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_failed",
        task.type, task.url, task.extra);
  }

  @Override
  public final void onWriteFailed(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_failed",
        task.type, task.url, task.extra);
  }

  @Override
  public final void onCancelled(DownloadTask task) {
    AdController.logger.verbose();
    ReportSender.sendEntranceReport(host.context, "res_download_failed",
        task.type, task.url, task.extra);
  }

  /**
   * Unlike the other callbacks, this one writes no verbose log before reporting.
   */
  @Override
  public final void onInvalid(DownloadTask task) {
    ReportSender.sendEntranceReport(host.context, "res_download_failed",
        task.type, task.url, task.extra);
  }
}
