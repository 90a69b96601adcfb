/*
 * WebViewClient for BaseAdView that hands each link to the view's URL handler and switches the
 * view between its content and error states as pages load.
 */
package cn.domob.data;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageWebViewClient extends WebViewClient {
    final BaseAdView adView;

    PageWebViewClient(BaseAdView adView) {
        this.adView = adView;
    }

    /**
     * Returns true in every case, so the WebView never follows a link on its own; when no handler
     * is set, the click is simply dropped.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (this.adView.urlClickHandler != null) {
            this.adView.urlClickHandler.handleUrl(url);
        }
        return true;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        BaseAdView.LOG.e();
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        BaseAdView.LOG.e();
        // dataReady decides the outcome: if the page finishes while it is true, content is shown;
        // if it is false, the error state is shown.
        if (this.adView.dataReady) {
            BaseAdView.showContent(this.adView);
        } else {
            BaseAdView.showError(this.adView);
        }
    }

    /**
     * A load error clears the content and then shows the content view; it does not show the error
     * state.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        BaseAdView.LOG.e();
        BaseAdView.clearContent(this.adView);
        BaseAdView.showContent(this.adView);
    }
}
