/*
 * Opens the installed app named by the pkg query parameter of a launch URI and reports the result
 * to ActionCallback. The static launch does the work, and DownloadManager also calls it to
 * auto-run newly installed apps.
 */
package cn.domob.data.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.domob.data.DownloadInfo;

/*
 * launch?pkg=包名：打开已装的应用，结果交给 ActionCallback
 */
public class LaunchHandler {
	private final Context context;
	private final Uri uri;
	private final ActionCallback callback;
	private final DownloadInfo info;

	public LaunchHandler(Context context, Uri uri, ActionCallback callback, DownloadInfo info) {
		this.context = context;
		this.uri = uri;
		this.callback = callback;
		// A fresh DownloadInfo stands in for null, so the package name can still be recorded and
		// passed to the callback.
		this.info = info != null ? info : new DownloadInfo();
	}

	public final void launch() {
		String pkg = uri.getQueryParameter("pkg");
		this.info.setPackageName(pkg);
		if (launch(context, pkg)) {
			callback.onLaSuccess(info);
		} else {
			callback.onLaFailed(info);
		}
	}

	/** 打开应用的启动界面；没装或没有启动界面时返回 false */
	public static boolean launch(Context context, String pkg) {
		Intent intent = pkg == null ? null : context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			return false;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
