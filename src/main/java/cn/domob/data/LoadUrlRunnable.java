/*
 * Runnable that loads a fixed URL into a BaseAdView, so the call can be posted to another thread.
 */
package cn.domob.data;

final class LoadUrlRunnable implements Runnable {
    final BaseAdView adView;
    final String url;

    LoadUrlRunnable(BaseAdView adView, String url) {
        this.adView = adView;
        this.url = url;
    }

    @Override
    public void run() {
        this.adView.loadUrl(this.url);
    }
}
