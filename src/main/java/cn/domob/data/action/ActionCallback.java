/*
 * Receives the outcome of launching an installed app named by package.
 */
package cn.domob.data.action;

import cn.domob.data.DownloadInfo;

/*
 * 启动应用的结果
 */
public interface ActionCallback {
	void onLaSuccess(DownloadInfo downloadInfo);
	void onLaFailed(DownloadInfo downloadInfo);
}
