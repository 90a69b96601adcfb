/*
 * Dialog that holds a single WebView with JavaScript enabled. loadUrl loads the page and shows the
 * dialog.
 */
package com.sydetro.tool;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 应用内打开网页的对话框
public class WebDialog extends Dialog {
	private final WebView webView;

	public WebDialog(Activity activity, int theme) {
		super(activity, theme);
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient, link navigation stays inside this WebView instead of handing
		// the URL to another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
		// Calling loadUrl both loads the page and shows the dialog, so callers never call show()
		// themselves.
		show();
	}
}
