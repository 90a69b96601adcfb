/*
 * A static facade in which init supplies the downloader and the listener. init must run first,
 * because caching and status reports use both. cacheResource wraps type, url and extra in a
 * DownloadTask and asks the handler to fetch into the resource's file. updateStatus,
 * recordFinished and recordUpdated store status by URL and forward it to the listener. getLocalUrl
 * and find read back what was stored.
 */
package cn.domob.resource.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import cn.domob.common.download.DownloadCallback;
import cn.domob.common.download.DownloadTask;
import cn.domob.video.cache.LocalResource;

/**
 * 资源缓存（积分墙页面和视频共用）：资源组 group 的资源 rid 在 cacheDir/domob/<group>/<rid>（没有组时
 * cacheDir/domob/<rid>），下载完成后才出现（下载器先写临时文件再改名）。状态按地址记在 SharedPreferences
 * （1 开始，2 暂停，3 取消，4 失败，5 完成），结果转给 DownloadCallback。
 */
public final class ResourceCache {
	public static final int FINISHED = 5;
	private static DownloadHandler handler;
	private static DownloadCallback listener;

	public static void init(DownloadHandler downloadHandler, DownloadCallback callback) {
		handler = downloadHandler;
		listener = callback;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("domob_resource_cache", Context.MODE_PRIVATE);
	}

	private static File groupDir(Context context, String group) {
		return new File(new File(context.getCacheDir(), "domob"), group);
	}

	public static void cacheResource(Context context, String url, String type, String group, String extra, String rid) {
		File dir = groupDir(context, group);
		dir.mkdirs();
		handler.download(context, new DownloadTask(type, url, extra), url, new File(dir, rid).getPath());
	}

	public static void updateStatus(Context context, Object task, int status) {
		DownloadTask t = (DownloadTask) task;
		prefs(context).edit().putInt(t.url, status).commit();
		// Pause (2) is stored but not forwarded to the listener.
		if (status == 1) {
			listener.onStarted(t);
		} else if (status == 3) {
			listener.onCancelled(t);
		} else if (status == 4) {
			listener.onFailed(t);
		}
	}

	public static void recordFinished(Context context, Object task, String path, long length) {
		record(context, (DownloadTask) task, path);
		listener.onFinished((DownloadTask) task);
	}

	public static void recordUpdated(Context context, Object task, String path, long length) {
		record(context, (DownloadTask) task, path);
		listener.onCached((DownloadTask) task);
	}

	private static void record(Context context, DownloadTask task, String path) {
		// One commit writes both the finished status and the path under url#path, the key that
		// getLocalUrl reads.
		prefs(context).edit().putInt(task.url, FINISHED).putString(task.url + "#path", path).commit();
	}

	// 记下的文件还在时给本地文件地址（刷新中或刷新失败也一样），否则原地址
	public static String getLocalUrl(Context context, String url) {
		String path = prefs(context).getString(url + "#path", null);
		// The isFile check covers a record that outlives its file, e.g. after delete removed the
		// group; the original URL is then returned.
		return path != null && new File(path).isFile() ? "file://" + path : url;
	}

	/** 找已缓存的资源；没有时返回 null */
	public static LocalResource find(Context context, String group, String rid) {
		if (group == null || rid == null) {
			return null;
		}
		File file = new File(groupDir(context, group), rid);
		// Only a regular file at the exact path counts; a missing file or a directory gives null.
		return file.isFile() ? new LocalResource(file.getPath()) : null;
	}

	/** 删掉整个资源组 */
	public static void delete(Context context, String group) {
		if (group == null) {
			return;
		}
		File dir = groupDir(context, group);
		// listFiles returns null when the directory is missing. Only direct children are deleted,
		// so dir.delete leaves a group that has subdirectories.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		dir.delete();
	}
}
