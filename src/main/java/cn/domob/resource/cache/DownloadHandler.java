/*
 * The pluggable downloader that ResourceCache gives a task, a URL and a destination file path.
 */
package cn.domob.resource.cache;

import android.content.Context;

/**
 * 资源缓存用的下载器
 */
public interface DownloadHandler {
	void stop();

	void download(Context context, Object task, String url, String cachesPath);
}
