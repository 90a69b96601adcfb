/*
 * Events from the in-app landing-page browser. InAppBrowser sends success at most once, failure on
 * each load error, and close or cancel on dismiss.
 */
package cn.domob.data.action;

import cn.domob.data.DownloadInfo;

/*
 * 落地页（应用内浏览器）的事件
 */
public interface ClickCallback {
	void onLoadSuccess(DownloadInfo downloadInfo);	// 落地页加载完
	void onLoadFailed(DownloadInfo downloadInfo);	// 落地页加载失败
	void onLoadCancel(DownloadInfo downloadInfo);	// 加载完之前关掉
	void onCloseLandingPage(DownloadInfo downloadInfo);	// 加载完后关掉
	void onActClick(DownloadInfo downloadInfo);	// 落地页里点了站外的链接
}
