/*
 * Receives WebView download-start events for a BaseAdView and checks whether the view has a click
 * tracker set.
 */
package cn.domob.data;

import android.webkit.DownloadListener;

final class DownloadStartListener implements DownloadListener {
    final BaseAdView adView;

    DownloadStartListener(BaseAdView adView) {
        this.adView = adView;
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        if (this.adView.clickTracker != null) {
            ClickTracker tracker = this.adView.clickTracker;
        }
    }
}
