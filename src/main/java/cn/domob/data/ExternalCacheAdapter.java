/*
 * Adapts ResourceDownloader to ResourceCache's DownloadHandler interface. Each download call
 * creates and starts a new ResourceDownloader for the given task, URL and cache path, with an
 * EventLogger built on this adapter; stop calls ResourceDownloader.stopAll.
 */
package cn.domob.data;

import android.content.Context;

import cn.domob.resource.cache.DownloadHandler;
import cn.domob.resource.download.ResourceDownloader;

final class ExternalCacheAdapter implements DownloadHandler {
    final AdController host;

    ExternalCacheAdapter(AdController controller) {
        host = controller;
    }

    @Override
    public void stop() {
        ResourceDownloader.stopAll();
    }

    @Override
    public void download(Context context, Object task, String url, String cachesPath) {
        new ResourceDownloader(context, task, url, cachesPath, new EventLogger(this)).start();
    }
}
