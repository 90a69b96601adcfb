/*
 * Builds and returns a full-screen dialog, without showing it, that holds a close label above a
 * JavaScript-enabled WebView already loading url. The WebView callbacks keep the failed and loaded
 * flags up to date. The dismiss listener reads loaded to choose between onCloseLandingPage and
 * onLoadCancel.
 */
package cn.domob.data.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.domob.data.DownloadInfo;

/*
 * 应用内浏览器：全屏对话框里的 WebView 打开落地页，加载和关闭的结果交给 ClickCallback。
 * http(s) 链接在页内打开，其他链接交给系统（算作点击）。
 */
public class InAppBrowser {
	private final Context context;
	private final String url;
	private final String title;
	private final ClickCallback callback;
	private final DownloadInfo info;
	/**
	 * Set on the first page that finishes without an error and never reset. Later pages therefore
	 * do not fire onLoadSuccess again, and dismissing the dialog counts as a close.
	 */
	boolean loaded;
	boolean failed;

	public InAppBrowser(Context context, String url, String title, ClickCallback callback, DownloadInfo info) {
		this.context = context;
		this.url = url;
		this.title = title;
		this.callback = callback;
		this.info = info;
	}

	public final Dialog createDialog() {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView close = new TextView(context);
		close.setText(title != null ? title + "  关闭" : "关闭");
		close.setPadding(16, 16, 16, 16);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				// Cleared on every navigation, so an error on an earlier page does not block
				// success for the next one.
				failed = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				failed = true;
				callback.onLoadFailed(info);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				if (!failed && !loaded) {
					loaded = true;
					callback.onLoadSuccess(info);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Both http and https links stay in the WebView, because returning false lets it
				// load them normally.
				if (link.startsWith("http")) {
					return false;
				}
				// Any other scheme counts as an outside click and is handed to the system through
				// ACTION_VIEW.
				callback.onActClick(info);
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				return true;
			}
		});
		// A height of 0 with weight 1 makes the WebView take all the space left below the close
		// label.
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (loaded) {
					callback.onCloseLandingPage(info);
				} else {
					callback.onLoadCancel(info);
				}
			}
		});
		webView.loadUrl(url);
		return dialog;
	}
}
