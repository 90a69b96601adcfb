/*
 * Downloader event sink: every event gets a context and an untyped task object, and the finish and
 * update events also carry the local file path and its length.
 */
package cn.domob.common.event;

import android.content.Context;

/**
 * 下载器的事件；finished/updated 带本地文件路径和长度
 */
public interface EventCallback {
	void onStarted(Context context, Object task);

	void onFinished(Context context, Object task, String path, long length);

	void onPaused(Context context, Object task);

	void onUpdated(Context context, Object task, String path, long length);

	void onCancelled(Context context, Object task);

	void onFailed(Context context, Object task);
}
