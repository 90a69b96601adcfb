/*
 * Entry point for the offer wall and video ads. showOfferWall starts a ConfigThread. applyConfig
 * stores the loaded config, saves its report URLs and caches its page resource. The first load
 * opens the wall dialog on the UI thread, and later reloads only refresh a container that already
 * exists. showVideo prepares the cache and location, then sends a type-8 request with a fresh
 * orid. The fields are package-visible because the container and callbacks read them; AdContainer,
 * for one, reads config and dialog.
 */
package cn.domob.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.HashMap;

import cn.domob.resource.cache.ResourceCache;

/**
 * 积分墙管理（OManager）：先请求配置，再在当前 Activity 上打开积分墙对话框，对话框里请求广告列表。
 * 视频广告（请求类型8）也从这里请求：有视频时播放已缓存的，没有时提示去积分墙。
 */
public class AdController {
	static Logger LOG = new Logger(AdController.class.getSimpleName());
	/**
	 * Same instance as LOG under a second name.
	 */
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
	// 视频
	boolean pendingVideo;	// 交给 openOfferWall；没有设置它的地方，一直为 false
	PlayerLayout layout;
	VideoAd video;
	AdListener listener;
	boolean loaded;
	AlertDialog alertDialog;

	public AdController(Activity activity, String publisherId, String userId) {
		// The context must be an Activity, because the dialog and alert paths cast it to Activity
		// for runOnUiThread.
		this.context = activity;
		// The ids are process-wide statics, so the last controller constructed sets them for every
		// request.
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
		// The config is stored first, so the container can read it once the dialog or refresh
		// runs.
		this.config = response;
		ReportUrls.save(context, response);
		new ConfigResourceCallback(this).onResponse(response);
	}

	void onInitialConfigLoaded() {
		((Activity) context).runOnUiThread(new ShowDialogRunnable(this));
	}

	void onConfigReloaded() {
		// A reload that arrives before the wall has opened has no container, so there is nothing
		// to refresh.
		if (container != null) {
			container.post(new RefreshTask(container));
		}
	}

	// 请求视频（请求类型8），结果交给 VideoCallback；视频存进资源缓存，所以先准备好缓存
	public void showVideo() {
		prepareConfig();
		HashMap params = new HashMap();
		// The handler accepts the reply only if it echoes this millisecond-clock string back as
		// its order id.
		params.put("orid", "" + System.currentTimeMillis());
		new OfferWallRequester(context).requestType8(new VideoCallback(this), params);
	}

	// 没有视频：提示去积分墙；积分墙已经开着时确定只关掉提示
	void onNoVideo(boolean retry, PlayerLayout layout) {
		((Activity) context).runOnUiThread(new VideoAlertRunnable(this, video != null ? video.unitName : "",
				dialog == null || !dialog.isShowing()));
	}

	void openOfferWall(boolean pending) {
		showOfferWall();
	}
}
