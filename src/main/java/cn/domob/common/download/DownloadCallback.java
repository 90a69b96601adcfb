/*
 * Callback contract for one resource download, with one method per outcome; each method receives
 * the DownloadTask it concerns.
 */
package cn.domob.common.download;

/**
 * 资源下载的结果
 */
public interface DownloadCallback {
	void onFinished(DownloadTask task);

	void onCached(DownloadTask task);

	void onFailed(DownloadTask task);

	void onStarted(DownloadTask task);

	void onConnectionFailed(DownloadTask task);

	void onWriteFailed(DownloadTask task);

	void onCancelled(DownloadTask task);

	void onInvalid(DownloadTask task);
}
