/*
 * Notices that DownloadManager sends from register (same URL already downloading) and onReceive
 * (package installed).
 */
package cn.domob.download;

import cn.domob.data.DownloadInfo;

/*
 * DownloadManager 看到的状态：重复下载、安装完成
 */
public interface DownloadStatusListener {
	void onDownloadRepeat(DownloadInfo downloadInfo);
	void onInstallSuccess(DownloadInfo downloadInfo);
}
