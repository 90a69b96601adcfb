/*
 * DownloadTask calls onDownloadStart first, then onDownloadFinish or onDownloadFailed; it never
 * calls cancel or preload.
 */
package cn.domob.download;

import cn.domob.data.DownloadInfo;

/*
 * 一次下载的进展，由 DownloadTask 在下载线程上调用
 */
public interface DownloadCallback {
	void onDownloadStart(DownloadInfo downloadInfo);
	void onDownloadFinish(DownloadInfo downloadInfo);
	void onDownloadFailed(DownloadInfo downloadInfo);
	void onDownloadCancel(DownloadInfo downloadInfo);
	void onPreload(String path, DownloadInfo downloadInfo);
}
