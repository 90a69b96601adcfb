package cn.domob.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import cn.domob.resource.cache.ResourceCache;

/**
 * 积分墙管理（OManager）：先请求配置，再在当前 Activity 上打开积分墙对话框，对话框里请求广告列表。
 */
public class AdController {
	static Logger LOG = new Logger(AdController.class.getSimpleName());
	static Logger logger = LOG;
	private static String serverUrl;

	Context context;
	AdContainer container;
	Dialog dialog;
	boolean showing;
	boolean pending;
	AdRequest request;
	AdConfig config;
	private OfferListener offerListener;

	public AdController(Activity activity, String publisherId, String userId) {
		this.context = activity;
		DeviceInfo.setIds(publisherId, userId);
	}

	// 接口地址；为空时用 SDK 自带的地址
	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	static String getServerUrl() {
		return serverUrl;
	}

	public void setOfferListener(OfferListener listener) {
		this.offerListener = listener;
	}

	OfferListener getOfferListener() {
		return offerListener;
	}

	public void showOfferWall() {
		new ConfigThread(this).start();
	}

	// 在 ConfigThread 上运行
	void prepareConfig() {
		ResourceCache.init(new ExternalCacheAdapter(this), new ResDownloadListener(this));
		LocationHelper.getInstance().start(context);
	}

	void applyConfig(AdConfig response) {
		this.config = response;
		ReportUrls.save(context, response);
		new ErrorCallback(this).onResponse(response);
	}

	void onInitialConfigLoaded() {
		((Activity) context).runOnUiThread(new ShowDialogRunnable(this));
	}

	void onConfigReloaded() {
		if (container != null) {
			container.post(new RefreshTask(container));
		}
	}
}
