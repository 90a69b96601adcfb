/*
 * Base WebView for the wall: it enables JavaScript, installs a page client and a download listener
 * that both hold this view, and declares the error-page and content-ready hooks. The static
 * helpers call those hooks, or blank the page, for code that holds only a BaseAdView.
 */
package cn.domob.data;

import android.content.Context;
import android.webkit.WebView;

/**
 * 积分墙的 WebView：链接交给 urlClickHandler，页面加载完后按 dataReady 显示内容或错误页。
 */
abstract class BaseAdView extends WebView {
	static Logger LOG = new Logger(BaseAdView.class.getSimpleName());
	ClickTracker clickTracker;
	UrlClickHandler urlClickHandler;
	/**
	 * OfferFetchCallback sets this on an error or a non-null list reply.
	 */
	boolean dataReady;

	BaseAdView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new PageWebViewClient(this));
		setDownloadListener(new DownloadStartListener(this));
	}

	abstract void showErrorPage();

	abstract void onContentReady();

	static void showContent(BaseAdView view) {
		view.onContentReady();
	}

	static void showError(BaseAdView view) {
		view.showErrorPage();
	}

	static void clearContent(BaseAdView view) {
		view.loadUrl("about:blank");
	}
}
