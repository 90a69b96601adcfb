/*
 * start spawns the worker thread only if DownloadManager.owns confirms that register accepted this
 * exact info. run saves the file to the external cache dir, or the internal one when that is
 * absent. On either outcome it calls DownloadManager.finished before the callback, so the URL can
 * be registered again. A downloaded apk is parked for the install broadcast, and the system
 * installer is opened.
 */
package cn.domob.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.domob.data.DownloadInfo;

/*
 * 在后台线程把 DownloadInfo 的 URL 下载到缓存目录（先写 .tmp，完成后改名），
 * 报告开始、完成或失败；apk 下载完后打开安装界面。
 */
public class DownloadTask implements Runnable {
	private final Context context;
	private final DownloadInfo info;
	private final DownloadCallback callback;

	public DownloadTask(Context context, Uri uri, DownloadInfo info, DownloadCallback callback) {
		this.context = context.getApplicationContext();
		this.info = info;
		this.callback = callback;
	}

	public final void start(Context context) {
		if (DownloadManager.owns(info)) {
			new Thread(this, "DownloadTask").start();
		}
	}

	@Override
	public final void run() {
		callback.onDownloadStart(info);
		String name = Uri.parse(info.getUrl()).getLastPathSegment();
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		// With no last path segment, the name comes from the URL's hash: a hash of 42 gives
		// download42, a negative one gives a name like download-42.
		File file = new File(dir, name != null ? name : "download" + info.getUrl().hashCode());
		try {
			fetch(info.getUrl(), file);
		} catch (IOException e) {
			DownloadManager.finished(info, false);
			callback.onDownloadFailed(info);
			return;
		}
		// Only a file name ending in .apk triggers the installer and parking; any other file still
		// reports finish.
		boolean apk = file.getName().endsWith(".apk");
		DownloadManager.finished(info, apk);
		if (apk) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(install);
		}
		callback.onDownloadFinish(info);
	}

	/** HTTP GET 到 file：先写 file.tmp，完整后改名；失败时不留文件 */
	public static void fetch(String url, File file) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		file.getParentFile().mkdirs();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Integer division accepts every 2xx code, e.g. 206 / 100 = 2, and rejects
				// everything else.
				if (conn.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				}
			} finally {
				conn.disconnect();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("rename " + tmp);
			}
		} finally {
			// After a successful rename tmp no longer exists, so this only removes a partial file
			// left by a failure.
			tmp.delete();
		}
	}
}
