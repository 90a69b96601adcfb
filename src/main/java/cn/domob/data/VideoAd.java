/*
 * Wraps one served video ad. The constructor takes the first video of the response and keeps its
 * id, URL, monitor URLs, track id and frequency data. The object then serves as the callback
 * target for the player, progress, action and download interfaces it implements. Nearly every
 * callback becomes a report: a property map with a report URL, an event type, the video id and,
 * when a track id is known, signing fields, posted through ReportSender. playLocal must run before
 * clearCache, because it is what sets the group id that clearCache deletes. Action URLs from the
 * player are routed by handleUrl to browser, in-app browser, download, launch, toast or close
 * handling.
 */
package cn.domob.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.domob.video.cache.LocalResource;
import cn.domob.resource.cache.ResourceCache;
import cn.domob.video.frequency.VideoCache;
import cn.domob.data.action.ActionCallback;
import cn.domob.data.action.ClickCallback;
import cn.domob.data.action.InAppBrowser;
import cn.domob.data.action.LaunchHandler;
import cn.domob.download.DownloadCallback;
import cn.domob.download.DownloadManager;
import cn.domob.download.DownloadStatusListener;
import cn.domob.download.DownloadTask;
import cn.domob.video.player.PlayerListener;
import cn.domob.video.player.ProgressListener;
import cn.domob.video.player.VideoPlayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

public class VideoAd implements PlayerListener, ProgressListener, ActionCallback, ClickCallback, DownloadCallback,
		DownloadStatusListener {
	
	/**
	 * Dismissed by closeVideo and onClose when non-null; the constructor leaves it null and
	 * nothing in this class assigns it.
	 */
	Dialog dialog;
	
	private PlayerLayout layout;
	
	Context context;
	
	String groupId;
	
	String videoId;
	
	String unitName;
	
	/**
	 * Third-party monitor URLs keyed like "d_<phase>", each value a String array; onPlayPhase
	 * looks up the key for the reported phase, and parseTimePoints reads the numbers after the
	 * underscore.
	 */
	HashMap monitorUrls;
	
	AdListener listener;
	
	/**
	 * Frequency data from the video info. It is stored through VideoCache in the constructor and
	 * marked played in onPlayFinished. It stays null when the response has no video.
	 */
	private JSONArray cacheInfo;
	
	/**
	 * Bound to the main looper, so runnables posted here run on the UI thread whatever thread
	 * calls playLocal.
	 */
	protected Handler handler;
	
    /**
     * When non-null, the reports built from the fields here add it as "tr", together with a nonce
     * and a signature computed over device id, publisher id and this value.
     */
    private String trackId;
    
    static Logger logger = new Logger(VideoAd.class.getSimpleName());
    
    String resourceId;
    /**
     * Video URL, sent as "url" in pause/resume/stop events and in the entrance report.
     */
    private String url;
    
    /**
     * Only the first video of the response is used. If there is none, videoId, url, monitorUrls,
     * trackId and cacheInfo stay null, and later reports go out without the signing fields.
     */
    public VideoAd(Context context, PlayerLayout playerLayout, VideoResponse response, AdListener listener) {
    	dialog = null;
    	cacheInfo = null;
    	// The handler is created on the main looper even when the constructor runs on another
    	// thread.
    	handler = new Handler(Looper.getMainLooper());
        this.context = context;
        layout = playerLayout;
        this.listener = listener;
        VideoInfo videoInfo = response.getFirstVideo();
        unitName = response.getUnitName();
        String unitLog = "unit name:" + response.getUnitName();
        VideoAd.logger.debug();

        if (videoInfo != null) {
            String infoLog = "video info:" + videoInfo.toString();
            VideoAd.logger.debug();
            
            String videoUrl = videoInfo.getUrl();
            String rid = videoInfo.getRid();
            String targetUrl = videoInfo.getTargetUrl();
            url = videoInfo.getUrl();
            resourceId = videoInfo.getPoint();
            videoId = videoInfo.getId();
            monitorUrls = videoInfo.getImpProgressMap();
            
            cacheInfo = videoInfo.getFreq();
            // Frequency data is recorded as soon as the ad object is built, whether or not it
            // plays; onPlayFinished later marks the same data as played.
            VideoCache.store(context, cacheInfo);
            
            String urlLog = "url:" + videoUrl + "urlrid:" + rid + "urlurl:" + targetUrl;
            VideoAd.logger.debug();
            
            String videoCache = String.format("adsdk://cache/?rgid=%s&rid=%s", rid, rid);
            String cacheLog = "videoCache:" + videoCache;
            VideoAd.logger.debug();
            trackId = videoInfo.getTr();
            
        }
	}
    
    /**
     * Detail report sent to the detail report URL; handleUrl uses it for "detail_jump" and
     * "detail_download". entr_type is fixed to "2", as in the other report builders here.
     */
    private void reportEvent(String type, String ad_type_id) {
		HashMap properties = new HashMap();
		properties.put("id", ad_type_id);
		properties.put("type", type);   
		ReportUrls.getInstance();
		properties.put("rpURL", ReportUrls.getDetailReportUrl(context));
		
        properties.put("entr_type", "2");
		
		// Signing needs the track id; without one the report carries no tr, rnd or vcode.
		if(trackId != null){
	        SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(context), DeviceInfo.getPublisherId(), trackId);
			properties.put("tr", trackId);
			properties.put("rnd", signedParams.getNonce());
			properties.put("vcode", signedParams.getSignature());
		}

		ReportSender.postReport(context, properties);
	}

    /**
     * Impression report of type video_imp. The phase name (start, progress, min or finish) and a
     * position string go into "phase" and "total"; for example, onMinPlayed(15000) sends phase
     * "min" with total "15000".
     */
    private void reportProgress(String ad_type_id, String phase, String total) {
		HashMap properties = new HashMap();
		ReportUrls.getInstance();
		
		properties.put("rpURL", ReportUrls.getImpressionUrl(context));
		properties.put("type", "video_imp");
		properties.put("phase", phase);
		properties.put("total", total);
		properties.put("total", total);
		properties.put("id", ad_type_id);
		properties.put("entr_type", "2");
		
		if(trackId != null){
	        SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(context), DeviceInfo.getPublisherId(), trackId);
			properties.put("tr", trackId);
			properties.put("rnd", signedParams.getNonce());
			properties.put("vcode", signedParams.getSignature());
		}

		ReportSender.postReport(context, properties);
	}

	/**
	 * Shared by reportToUrl and reportClick. Unlike the other builders, it signs with the tr
	 * argument rather than the trackId field, adds "id" only when non-null and sets no entr_type.
	 */
	private void reportWithUrl(String url, String type, String id, String tr) {
		HashMap properties = new HashMap();
		properties.put("rpURL", url);
		if(id != null){
			properties.put("id", id);
		}
		properties.put("type", type);

		if(tr != null){
	        SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(context), DeviceInfo.getPublisherId(), tr);
			properties.put("tr", tr);
			properties.put("rnd", signedParams.getNonce());
			properties.put("vcode", signedParams.getSignature());
		}

		ReportSender.postReport(context, properties);
    }
   
    /**
     * Turns map keys such as "d_5000" into time points by parsing the text after the first
     * underscore as a long, so "d_5000" gives 5000. A key with no underscore, or with a
     * non-numeric second part, is skipped. A key that parses to -1 is dropped as well, since -1
     * marks "none". Values follow the map's iteration order and are not sorted; a null map gives
     * an empty array.
     */
    static long[] parseTimePoints(HashMap urlMap) {
        ArrayList points = new ArrayList();
        if (urlMap != null) {
            Set keys = urlMap.keySet();
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                long timePoint = -1;
                String key = (String)i.next();
                try{
                    String[] sp = key.split("_");
                    if(sp.length > 1) {
                    	timePoint = Long.parseLong(sp[1]);
                    }
                } catch (NumberFormatException e) {
                	VideoAd.logger.error();
                }
                if (timePoint != -1) {
                    points.add(new Long(timePoint));
                }
            }
        }
        long result[] = new long[points.size()];
        for (int j = 0; j < result.length; j++)
        	result[j] = ((Long) points.get(j)).longValue();
        return result;
    }
    
    /**
     * Event report for video_pause, video_resume and video_stop, sent to the event report URL with
     * the video URL and id.
     */
    private void reportVideoEvent(String type)
    {
    	HashMap properties = new HashMap();
		properties.put("url", url);
		properties.put("id", videoId);
		properties.put("type", type);

        ReportUrls.getInstance();

		properties.put("rpURL", ReportUrls.getEventReportUrl(context));
		
        properties.put("entr_type", "2");

		if(trackId != null){
	        SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(context), DeviceInfo.getPublisherId(), trackId);
			properties.put("tr", trackId);
			properties.put("rnd", signedParams.getNonce());
			properties.put("vcode", signedParams.getSignature());
		}

		ReportSender.postReport(context, properties);
    }

    /**
     * Lifecycle events (load, landing page, install, la and download) go to the event report URL.
     */
    private void reportToUrl(String type, String id, String tr) {
    	
        ReportUrls.getInstance();
        reportWithUrl(ReportUrls.getEventReportUrl(context), type, id, tr);
    }

    /**
     * Click events go to the action report URL instead.
     */
    private void reportClick(String type, String id, String tr) {
    	
        ReportUrls.getInstance();
        reportWithUrl(ReportUrls.getActionReportUrl(context), type, id, tr);
    }
    
    /**
     * A URL starting with "http" is opened as an external intent; any other URL is dispatched on
     * its host: videoclose, inapp, download, launch, toast or outapp. The method returns false
     * only for an unrecognised host. Every recognised action returns true, even when a required
     * query parameter is missing and nothing opens.
     */
    private boolean handleUrl(String url)
    {
    	boolean handled = false;
        if (url.startsWith("http"))
        {
        	
        	// resolveIntent can return null; in that case a plain VIEW intent for the same URI is
        	// used.
        	Intent intent = EncodeUtil.resolveIntent(context, Uri.parse(url));
        	if(intent == null){
        		intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        	}
        	
        	reportEvent("detail_jump", videoId);
        	context.startActivity(intent);
        	handled = true;
        }
        else
        {
            Uri uri = Uri.parse(url);
            String action = uri.getHost() != null ? uri.getHost() : ""; // mailto: and tel: have none
            if(action.equals("videoclose"))
            {
                // Closing through a URL dismisses and notifies the listener without sending any
                // report.
                closeVideo();

            }
            else if(action.equals("inapp"))
            {
            	reportEvent("detail_jump", videoId);
                try {
                    String target = uri.getQueryParameter("url");
                    // The target is URL-decoded before the in-app browser opens it. A missing url
                    // parameter opens nothing but still counts as handled.
                    if (target != null) {
                        (new InAppBrowser(context, URLDecoder.decode(target, "UTF-8"), null, this, null)).createDialog().show();

                    }
                    
                } catch (Exception e) {
                    VideoAd.logger.error();
                }
            }
            else if(action.equals("download"))
            {
            	reportEvent("detail_download", videoId);
            	String downloadUrl = uri.getQueryParameter("url");
            	String appName = uri.getQueryParameter("name");
            	String packageName = uri.getQueryParameter("pkg");
            	String version = uri.getQueryParameter("vn");
            	String isRun = uri.getQueryParameter("auto_run");
            	// The query parameters name, pkg, vn and auto_run, plus the decoded url, are
            	// copied into a DownloadInfo tagged with this video's id.
            	DownloadInfo downloadInfo = new DownloadInfo();
            	downloadInfo.setId(videoId);
            	downloadInfo.setAppName(appName);
            	downloadInfo.setAutoRun(isRun);
            	downloadInfo.setVersion(version);
            	downloadInfo.setPackageName(packageName);
            	
            	try {
            		downloadUrl = URLDecoder.decode(downloadUrl, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
            	downloadInfo.setUrl(downloadUrl);
    	        // The manager is initialised and the info registered before the task starts. This
    	        // object is passed to both the manager and the task.
    	        DownloadManager.init(context, this);
    	        DownloadManager.getInstance();
    	        DownloadManager.register(downloadInfo);
            	new DownloadTask(context, uri, downloadInfo, this).start(context);
            }
            else if(action.equals("launch")){
            	new LaunchHandler(context, uri, this, null).launch();
            }
            else if(action.equals("toast")){
            	// The toast is posted with runOnUiThread, so this branch requires the context to
            	// be an Activity.
            	String toast = uri.getQueryParameter("msg");
            	((Activity)context).runOnUiThread(new ToastRunnable(this, toast));
            }
            else if(action.equals("outapp"))
            {
                // The url parameter is opened outside the app. Errors while resolving the intent
                // are ignored, and a VIEW intent is used as the fallback.
                String urlStr = uri.getQueryParameter("url");
                if(urlStr != null)
                {
                	Intent intent = null;
                	try{
                		intent = EncodeUtil.resolveIntent(context, Uri.parse(urlStr));
                	}catch(Exception e){
                	}
                	if(intent == null){
                		intent = new Intent("android.intent.action.VIEW", Uri.parse(urlStr));
                	}
                	context.startActivity(intent);
                }
            }
            else
            {
            	// Unknown hosts are only logged.
            	String message = "Action_url:" + action;
            	VideoAd.logger.info();
            	return false;
            }
            
            handled = true;
        }
        return handled;
    }
    
    
    
    /**
     * Does the same as onClose, but catches and logs any exception from dismissing the dialog or
     * from the listener.
     */
    final void closeVideo(){
    	try {
            if(dialog != null)
            {
                dialog.dismiss();
            }
            
            if(listener != null){
        		listener.onAdClose();
        	}
            
            
		} catch (Exception e) {
			VideoAd.logger.error();
		}
    }

	@Override
	public final void onClose() {
		if(dialog != null)
        {
            dialog.dismiss();
        }
		if(listener != null){
    		listener.onAdClose();
    	}

	}

	/**
	 * Reports the progress phase, then sends an incident report to each non-empty third-party URL
	 * stored under "d_<phase>". For example, phase 5000 looks up key "d_5000"; a missing key sends
	 * nothing more.
	 */
	@Override
	public final void onPlayPhase(long phase) {
		reportProgress(videoId, "progress", phase + "");
		String message = "Video playback phase:" + phase;
		VideoAd.logger.debug();
		String[] urls;
		
		if (monitorUrls != null) {
			String key = "d_" + String.valueOf(phase);
			urls = (String[]) monitorUrls.get(key);
			if (urls != null) {
				for (int i = 0; i < urls.length; i++) {
					String url = urls[i];
					if (!EncodeUtil.isEmpty(url)) {
						ReportSender.sendIncidentReport(context, url, "third monitor( " + (phase)
								+ " )");
					}
				}
			}
		}

	}

	@Override
	public final void onPlayerReady(VideoPlayer videoPlayer) {
		// Player setup continues on the UI thread of the Activity context through
		// PlayerReadyRunnable.
		VideoAd.logger.debug();
		((Activity)context).runOnUiThread(new PlayerReadyRunnable(this, videoPlayer));
	}

	@Override
	public final void onLoadSuccess(DownloadInfo downloadInfo) {
		reportToUrl("load_success", videoId, trackId);

	}
    
    /**
     * Sets groupId, which clearCache later deletes. Playback is posted only when the cache holds a
     * resource for the group and that resource has a non-null path; otherwise nothing happens and
     * no report is sent.
     */
    public final void playLocal(VideoResponse response, String videoGroupID){
    	
    	groupId = videoGroupID;
    	String groupLog = "groupID:" + videoGroupID + "resourceID:" + videoGroupID;
    	VideoAd.logger.debug();
    	LocalResource localResource = ResourceCache.find(context, videoGroupID, videoGroupID);
        if(localResource != null) 
        {
        	String videoLocalPath = localResource.getPath();
        	String pathLog = "video Local Path:" + videoLocalPath;
        	VideoAd.logger.debug();
	        if(videoLocalPath != null)
	        {
	            // Posted to the main-looper handler, so local playback starts on the UI thread.
	            handler.post(new LocalPlayRunnable(this, response, videoLocalPath));
	        }
        }
    	
    }

	@Override
	public final void onOverrideUrl(String urlString) {
		String message = "overrideURL::" + urlString;
		VideoAd.logger.debug();
		handleUrl(urlString);
	}

	@Override
	public final void onPreload(String path, DownloadInfo downloadInfo) {
	}

	/**
	 * Deletes the cached resource for groupId, which is still null unless playLocal ran first.
	 */
	@Override
	public final void clearCache() {

		ResourceCache.delete(context, groupId);
		String message = "Delete local file：id:" + videoId + "mVideoGroupID:" + groupId;
		VideoAd.logger.debug();

	}

	@Override
	public final void onMinPlayed(long minPlay) {
		reportProgress(videoId, "min", minPlay+"");
		VideoAd.logger.info();
	}

	@Override
	public final void onLoadFailed(DownloadInfo downloadInfo) {
		reportToUrl("load_failed",videoId, trackId);
	}

	@Override
	public final void onPause() {
		
		reportVideoEvent("video_pause");
		
	}

	/**
	 * Sends two reports: first the finish impression with the finish point, then a video_play_act
	 * report to the action URL. The frequency data is marked played only after both.
	 */
	@Override
	public final void onPlayFinished(long finishPoint) {
		reportProgress(videoId, "finish", finishPoint +"");
		
		HashMap properties = new HashMap();
			properties.put("id", videoId);
			properties.put("type", "video_play_act");
	        ReportUrls.getInstance();
			properties.put("rpURL", ReportUrls.getActionReportUrl(context));
			
	        properties.put("entr_type", "2");
			
			if(trackId != null){
		        SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(context), DeviceInfo.getPublisherId(), trackId);
				properties.put("tr", trackId);
				properties.put("rnd", signedParams.getNonce());
				properties.put("vcode", signedParams.getSignature());
			}

			ReportSender.postReport(context, properties);

		VideoCache.markPlayed(context, cacheInfo);
		VideoAd.logger.debug();
	}

	@Override
	public final void onLoadCancel(DownloadInfo downloadInfo) {
		reportToUrl("load_cancel", videoId, trackId);
	}

	@Override
	public final void onResume() {

		reportVideoEvent("video_resume");
		
	}

	@Override
	public final void onStop() {

		reportVideoEvent("video_stop");
		
	}

	@Override
	public final void onCloseLandingPage(DownloadInfo downloadInfo) {
		reportToUrl("close_lp",videoId, trackId);
	}

	@Override
	public final void onInstallSuccess(DownloadInfo downloadInfo) {
		reportToUrl("install_success", videoId, trackId);
	}

	/**
	 * The start is reported as a progress phase with position 0.
	 */
	@Override
	public final void onStart() {
		reportProgress(videoId, "start", 0+"");
		VideoAd.logger.debug();
	}

	/*
	 * generate video-play entrance show report，包括：url, id, video_entrance_type
	 */
	protected final void reportEntrance() {
		// Sent to the same event report URL as reportVideoEvent, with a fixed entrance type "0".
		HashMap properties = new HashMap();
		properties.put("url", url);
		properties.put("id", videoId);
		properties.put("type", "video_entrance");
		properties.put("video_entrance_type", "0");
		

        ReportUrls.getInstance();

		properties.put("rpURL", ReportUrls.getEventReportUrl(context));
		
        properties.put("entr_type", "2");

		if (trackId != null) {
	        SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(context), DeviceInfo.getPublisherId(), trackId);			
			properties.put("tr", trackId);
			properties.put("rnd", signedParams.getNonce());
			properties.put("vcode", signedParams.getSignature());

        }
		ReportSender.postReport(context, properties);
	}

	/**
	 * Sends two reports: an act click to the action URL, signed with the download's own monitor id
	 * and track id, then la_success with this ad's id and track id.
	 */
	@Override
	public final void onLaSuccess(DownloadInfo downloadInfo) {
		String monitorId = downloadInfo.getMonitorId();
		String tr = downloadInfo.getTrackId();
		reportClick("act", monitorId,  tr);
		reportToUrl("la_success", videoId, trackId);
	}

	@Override
	public final void onActClick(DownloadInfo downloadInfo) {
		
		reportClick("act", videoId, trackId);
	}

	@Override
	public final void onLaFailed(DownloadInfo downloadInfo) {
		reportToUrl("la_failed", videoId, trackId);
	}

	@Override
	public final void onDownloadFinish(DownloadInfo downloadInfo) {
		reportToUrl("download_finish", videoId, trackId);
	}

	@Override
	public final void onDownloadFailed(DownloadInfo downloadInfo) {
		reportToUrl("download_failed", videoId, trackId);
	}

	@Override
	public final void onDownloadStart(DownloadInfo downloadInfo) {
		reportToUrl("download_start", videoId, trackId);
	}

	@Override
	public final void onDownloadCancel(DownloadInfo downloadInfo) {
		reportToUrl("download_cancel", videoId, trackId);
	}

	@Override
	public final void onDownloadRepeat(DownloadInfo downloadInfo) {
		// Besides the report, a short toast is shown; any failure while showing it is only logged.
		reportToUrl("download_repeat", videoId, trackId);
		
        try {
        	Toast.makeText(context, "App下载中", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			VideoAd.logger.error();
		}
	}
}
