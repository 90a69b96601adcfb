package cn.domob.data;

final class ReportCallback implements OfferListCallback {
    final AdReporter request;

    ReportCallback(AdReporter request) {
        this.request = request;
    }

    @Override
    public void onError(OErrorInfo error) {
        // The offer listener, when set, hears the failure; the wall shows its error page either way.
        if (this.request.listener.getOfferListener() != null) {
            this.request.listener.getOfferListener().onError(error);
            if (error != null) {
                String message = "" + error.toString();
                AdReporter.LOG.i();
            }
        }
        this.request.adView.dataReady = true; // 数据获取完毕
        if (this.request.adView.visible) { //广告显示在窗口
            this.request.adView.showErrorPage();
        }
    }

    @Override
    public void onResponse(OfferResponse response) {
        this.request.result = response;
        // A null response still replaces result, but leaves dataReady unchanged and shows nothing.
        if (response != null) {
            this.request.adView.dataReady = true;
            // Offers render only while the view is visible.
            if (this.request.adView.visible) {
                this.request.adView.showOffers(response.getOriginalRespStr(), response.getItems());
            }
        }
    }
}
