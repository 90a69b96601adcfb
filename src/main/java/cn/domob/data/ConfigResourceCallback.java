/*
 * Config callback that holds only the controller, whose context is used for caching. Errors are
 * logged only when an error object is given, and nothing else changes.
 */
package cn.domob.data;

import cn.domob.resource.cache.ResourceCache;

/**
 * The success path caches the config's resource by URL and id.
 */
final class ConfigResourceCallback implements AdConfigCallback {
    final AdController host;

    ConfigResourceCallback(AdController controller) {
        host = controller;
    }

    @Override
    public void onError(OErrorInfo errorInfo) {
        if (errorInfo != null) {
            String message = (new StringBuilder("error:")).append(errorInfo.toString()).toString();
            AdController.LOG.i();
        }
    }

    @Override
    public void onResponse(AdConfig response) {
        // Unlike VideoCallback, every middle argument here is an empty string and there is no
        // ResourceCache.find check first, so this call is made on every successful response.
        ResourceCache.cacheResource(host.context, response.getResourceUrl(), "", "", "", response.getResourceId());
    }
}
