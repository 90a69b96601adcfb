/*
 * Handles the reply to AdController's video request. When a video is present, it caches the
 * video's target URL under its rid if ResourceCache has no entry yet, then creates a VideoAd on
 * the controller and plays it locally by rid. When there is no video, or on error, it calls
 * onNoVideo instead. Every path ends by setting loaded to true.
 */
package cn.domob.data;

import cn.domob.resource.cache.ResourceCache;

final class VideoCallback implements VideoResponseCallback {
    final AdController host;
    /**
     * Always false in this class, so onNoVideo always receives false from here.
     */
    final boolean shouldRetry;

    VideoCallback(AdController controller) {
        this.host = controller;
        this.shouldRetry = false;
    }

    @Override
    public void onError(OErrorInfo error) {
        String message = (new StringBuilder("error:")).append(error.toString()).toString();
        AdController.LOG.i();
        this.host.onNoVideo(this.shouldRetry, this.host.layout);
        // loaded is set only after onNoVideo returns.
        this.host.loaded = true;
    }

    @Override
    public void onResponse(VideoResponse response) {
        // getFirstVideo returning null sends the reply down the no-video branch.
        VideoInfo videoInfo = response.getFirstVideo();
        String unitMessage = (new StringBuilder("unit name:")).append(response.getUnitName()).toString();
        AdController.LOG.debug();
        if (videoInfo != null) {
            String infoMessage = (new StringBuilder("video info:")).append(videoInfo.toString()).toString();
            AdController.LOG.debug();
            String url = videoInfo.getUrl();
            String rid = videoInfo.getRid();
            String targetUrl = videoInfo.getTargetUrl();
            String urlMessage = (new StringBuilder("url:")).append(url).append("urlrid:")
                    .append(rid).append("urlurl:").append(targetUrl).toString();
            AdController.LOG.debug();
            String cacheUrl = String.format("domob://cache/?rgid=%s&rid=%s", rid, rid);
            String cacheMessage = (new StringBuilder("videoCache:")).append(cacheUrl).toString();
            AdController.LOG.i();
            // 视频（url 参数）还没缓存时下载到资源组 rid，下次请求时播放
            if (ResourceCache.find(this.host.context, rid, rid) == null) {
                ResourceCache.cacheResource(this.host.context, targetUrl, "", rid, "", rid);
            }
            // The new VideoAd replaces any earlier one on the controller, and playLocal runs even
            // when caching was only just requested.
            this.host.video = new VideoAd(this.host.context, this.host.layout, response, this.host.listener);
            this.host.video.playLocal(response, rid);
        } else {
            this.host.onNoVideo(this.shouldRetry, this.host.layout);
        }

        // Set after the video is created and playLocal is called, so loaded marks the reply as
        // handled whatever the outcome.
        this.host.loaded = true;
    }
}
