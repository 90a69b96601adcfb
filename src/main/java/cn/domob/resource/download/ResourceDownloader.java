/*
 * Each instance is a thread for one resource. While it runs it sits in a shared set, and it sends
 * a conditional GET when the file already exists. The body streams into path.part, which is then
 * renamed over path. stopAll only sets flags; the copy loop checks its flag per buffer, then
 * deletes the partial file and reports cancel. Every exit removes the thread from the set.
 */
package cn.domob.resource.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import cn.domob.common.event.EventCallback;

/**
 * 把一个资源下载到给定路径；本地已有且服务端回 304 时为 updated。stopAll 取消所有进行中的下载。
 */
public final class ResourceDownloader extends Thread {
	private static final Set<ResourceDownloader> running = new HashSet<ResourceDownloader>();
	private final Context context;
	private final Object task;
	private final String url;
	private final String path;
	private final EventCallback callback;
	private volatile boolean stopped;

	public ResourceDownloader(Context context, Object task, String url, String path, EventCallback callback) {
		this.context = context;
		this.task = task;
		this.url = url;
		this.path = path;
		this.callback = callback;
	}

	public static void stopAll() {
		synchronized (running) {
			for (ResourceDownloader downloader : running) {
				downloader.stopped = true;
			}
		}
	}

	@Override
	public void run() {
		synchronized (running) {
			running.add(this);
		}
		callback.onStarted(context, task);
		File file = new File(path);
		File part = new File(path + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (file.exists()) {
				// If-Modified-Since, taken from the local file's timestamp, lets the server answer
				// 304 instead of resending the body.
				conn.setIfModifiedSince(file.lastModified());
			}
			int code = conn.getResponseCode();
			// The file must still exist, so a 304 with no local copy falls through to the non-200
			// error.
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED && file.exists()) {
				callback.onUpdated(context, task, path, file.length());
				return;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			try {
				// stopped is volatile, so a stopAll from another thread is seen at the next
				// buffer.
				for (int n; !stopped && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			if (stopped) {
				part.delete();
				callback.onCancelled(context, task);
			} else if (part.renameTo(file)) {
				callback.onFinished(context, task, path, file.length());
			} else {
				throw new IOException("rename " + part);
			}
		} catch (Exception e) {
			part.delete();
			callback.onFailed(context, task);
		} finally {
			synchronized (running) {
				running.remove(this);
			}
		}
	}
}
