/*
 * Offer-wall view: a WebView with a label on top. loadContent marks the view visible and starts an
 * AdReporter fetch. The offer reply reaches showOffers, which keeps the raw text and loads the
 * configured page or the error page. onContentReady then passes the kept text to the page's
 * showOffers function, and page links come back through the click handler to loadAdUrl.
 */
package cn.domob.data;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;

import cn.domob.resource.cache.ResourceCache;

/**
 * 积分墙容器：标题栏加页面。页面是配置里的资源（已缓存时用本地文件），广告列表交给页面的 showOffers()。
 * 页面里的 domob://imp|click|download|batch|submit|close 链接转为上报、申诉和关闭，其它链接在墙内打开。
 */
final class AdContainer extends BaseAdView {
	/**
	 * A data: URL needs no network, so the message still shows offline; encoding keeps the HTML
	 * valid inside the URL.
	 */
	static final String ERROR_PAGE = "data:text/html;charset=utf-8,"
			+ Uri.encode("<html><body><p>网络不给力，请稍后再试</p></body></html>");
	final AdController controller;
	AdReporter reporter;
	boolean visible;
	String label = "积分墙";
	final LabelView labelView;
	private String offers;

	AdContainer(Context context, AdController controller) {
		super(context);
		this.controller = controller;
		this.urlClickHandler = new AdUrlClickHandler(this);
		this.labelView = new LabelView(context);
		addView(labelView);
	}

	void loadContent() {
		// Set before the fetch starts, because the fetch callbacks render results only while
		// visible is true.
		visible = true;
		post(new RefreshTask(this));
		reporter = new AdReporter(this, controller);
		reporter.fetchData();
	}

	// 在请求线程上调用
	void showOffers(String response, ArrayList items) {
		offers = response;
		AdConfig config = controller.config;
		if (config == null || config.getResourceUrl() == null) {
			showErrorPage();
		} else {
			// Posted because this runs off the UI thread, and the WebView must be driven from the
			// UI thread.
			post(new LoadUrlRunnable(this, ResourceCache.getLocalUrl(getContext(), config.getResourceUrl())));
		}
	}

	@Override
	void showErrorPage() {
		post(new LoadUrlRunnable(this, ERROR_PAGE));
	}

	@Override
	void onContentReady() {
		if (offers != null) {
			// The reply text is spliced in as is, so a reply {"a":1} runs showOffers({"a":1}) in
			// the page.
			evaluateJavascript("showOffers(" + offers + ")", null);
		}
	}

	void loadAdUrl(String url) {
		Uri uri = Uri.parse(url);
		if (!"domob".equals(uri.getScheme())) {
			post(new LoadUrlRunnable(this, url));
			return;
		}
		String action = uri.getHost();
		String type = uri.getQueryParameter("type");
		String id = uri.getQueryParameter("id");
		String tr = uri.getQueryParameter("tr");
		if ("imp".equals(action)) {
			reporter.reportImpression(type, id, tr);
		} else if ("click".equals(action)) {
			reporter.reportClick(type, id, tr);
		} else if ("download".equals(action)) {
			reporter.reportDownload(type, id, tr);
		} else if ("batch".equals(action)) {
			// Batch reports read the plural ids and trs parameters instead of id and tr.
			reporter.reportBatch(type, uri.getQueryParameter("ids"), uri.getQueryParameter("trs"));
		} else if ("submit".equals(action)) {
			reporter.submitInfo(uri.getQueryParameter("name"), id, uri.getQueryParameter("email"));
		} else if ("close".equals(action)) {
			controller.dialog.dismiss();
		}
	}

	static final class LabelView extends TextView {
		LabelView(Context context) {
			super(context);
		}

		void setLabel(String text) {
			setText(text);
		}
	}
}
