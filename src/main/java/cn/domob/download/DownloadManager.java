/*
 * A process-wide singleton that tracks downloads and listens for package installs. register claims
 * a URL, DownloadTask.start asks owns before it spawns a thread, and finished frees the URL. For
 * an apk with a package name, finished also parks the info until ACTION_PACKAGE_ADDED names that
 * package. init must run before register or finished. The static methods lock the class, and
 * onReceive takes the same lock for installs.
 */
package cn.domob.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

import cn.domob.data.DownloadInfo;
import cn.domob.data.action.LaunchHandler;

/*
 * 记下进行中的下载（同一 URL 再来时报重复）和等待安装的包；
 * 包装好后报安装完成，要求自动运行的随即打开。
 */
public class DownloadManager extends BroadcastReceiver {
	private static DownloadManager instance;
	private final Context context;
	private DownloadStatusListener listener;
	final HashMap running = new HashMap();	// url -> DownloadInfo
	final HashMap installs = new HashMap();	// 包名 -> DownloadInfo

	private DownloadManager(Context context) {
		this.context = context;
	}

	public static synchronized void init(Context context, DownloadStatusListener listener) {
		Context app = context.getApplicationContext();
		// The receiver is registered again only when there is no instance or the application
		// context has changed; any other init call just swaps the listener.
		if (instance == null || instance.context != app) {
			instance = new DownloadManager(app);
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			app.registerReceiver(instance, filter);
		}
		instance.listener = listener;
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	/** 同一 URL 已在下载时报重复，这次的 DownloadTask 不会开始 */
	public static synchronized void register(DownloadInfo info) {
		if (instance.running.containsKey(info.getUrl())) {
			instance.listener.onDownloadRepeat(info);
		} else {
			instance.running.put(info.getUrl(), info);
		}
	}

	/** DownloadTask 开始前问：这次下载是否由 register 接下 */
	static synchronized boolean owns(DownloadInfo info) {
		// Compares by identity. A second DownloadInfo with the same URL, which register rejected,
		// gets false here, so its task never starts.
		return instance != null && instance.running.get(info.getUrl()) == info;
	}

	/** 下载结束（成功或失败）；成功的 apk 等安装 */
	static synchronized void finished(DownloadInfo info, boolean installing) {
		instance.running.remove(info.getUrl());
		if (installing && info.getPackageName() != null) {
			instance.installs.put(info.getPackageName(), info);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// For package: data, the scheme-specific part is the package name.
		String pkg = intent.getData().getSchemeSpecificPart();
		DownloadInfo info;
		synchronized (DownloadManager.class) {
			info = (DownloadInfo) installs.remove(pkg);
		}
		// An install this manager did not park finds nothing here and is ignored.
		if (info != null) {
			listener.onInstallSuccess(info);
			if (info.isAutoRun()) {
				LaunchHandler.launch(context, pkg);
			}
		}
	}
}
