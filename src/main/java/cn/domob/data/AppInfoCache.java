/*
 * Keeps the rid, expires, width, height and url strings read from one JSON object, along with the
 * AdConfig it belongs to; toString prints all five.
 */
package cn.domob.data;

import org.json.JSONObject;

final class AppInfoCache {
    final AdConfig host;
    private String height;
    private String rid;
    private String url;
    private String width;
    private String expires;

    AppInfoCache(AdConfig adconfig, JSONObject jsonobject) {
        super();
        host = adconfig;
        // optString yields an empty string for a missing key, so none of these fields is null
        // after construction.
        rid = jsonobject.optString("rid");

        expires = jsonobject.optString("expires");
        width = jsonobject.optString("width");
        height = jsonobject.optString("height");
        url = jsonobject.optString("url");
    }

    @Override
    public String toString() {
        return (new StringBuilder("AppInfoCache [rid=")).append(rid).append(", expires=").append(expires).append(", width=").append(width)
                .append(", height=").append(height).append(", url=").append(url).append("]").toString();
    }

}
