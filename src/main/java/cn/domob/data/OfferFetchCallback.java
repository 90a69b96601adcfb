/*
 * Receives the outcome of an offer-list fetch and passes it to the reporter's ad view. A failure
 * always marks the data ready and shows the error page if the view is visible. A non-null response
 * does the same with the offers.
 */
package cn.domob.data;

final class OfferFetchCallback implements OfferListCallback {
    final AdReporter reporter;

    OfferFetchCallback(AdReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onError(OErrorInfo error) {
        // The offer listener, when set, hears the failure; the wall shows its error page either way.
        if (this.reporter.controller.getOfferListener() != null) {
            this.reporter.controller.getOfferListener().onError(error);
            if (error != null) {
                String message = "" + error.toString();
                AdReporter.LOG.i();
            }
        }
        this.reporter.adView.dataReady = true; // 数据获取完毕
        if (this.reporter.adView.visible) { //广告显示在窗口
            this.reporter.adView.showErrorPage();
        }
    }

    @Override
    public void onResponse(OfferResponse response) {
        // Stored even when null, so a null response clears the earlier result but leaves dataReady
        // and the page unchanged.
        this.reporter.result = response;
        if (response != null) {
            this.reporter.adView.dataReady = true;
            if (this.reporter.adView.visible) {
                this.reporter.adView.showOffers(response.getOriginalRespStr(), response.getItems());
            }
        }
    }
}
