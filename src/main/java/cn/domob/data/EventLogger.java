/*
 * Records each download lifecycle event in ResourceCache, using status codes 1 for started, 2 for
 * paused, 3 for cancelled and 4 for failed. Finished and updated events go to their own
 * ResourceCache methods along with the file path and length. A finished event also clears the
 * pending flag on the controller reached through the adapter's host, so that branch runs once each
 * time the flag is set.
 */
package cn.domob.data;

import android.content.Context;

import cn.domob.resource.cache.ResourceCache;
import cn.domob.common.event.EventCallback;

/*
 * 下载状态记录，转交给 ResourceCache
 */
final class EventLogger implements EventCallback {
  final ExternalCacheAdapter host;

  EventLogger(ExternalCacheAdapter controller) {
    host = controller;
  }

  /**
   * Every event except finished and updated only records a numeric status in ResourceCache; those
   * two also pass the path and length.
   */
  @Override
  public final void onStarted(Context context, Object task) {
    ResourceCache.updateStatus(context, task, 1);
  }

  @Override
  public final void onFinished(Context context, Object task, String path, long length) {
    ResourceCache.recordFinished(context, task, path, length);
    if (host.host.pending) {
      host.host.pending = false;
      if (host.host.request != null) {
        AdRequest request = host.host.request;
      }
    }
  }

  @Override
  public final void onPaused(Context context, Object task) {
    ResourceCache.updateStatus(context, task, 2);
  }

  @Override
  public final void onUpdated(Context context, Object task, String path, long length) {
    ResourceCache.recordUpdated(context, task, path, length);
  }

  @Override
  public final void onCancelled(Context context, Object task) {
    ResourceCache.updateStatus(context, task, 3);
  }

  @Override
  public final void onFailed(Context context, Object task) {
    ResourceCache.updateStatus(context, task, 4);
  }
}
