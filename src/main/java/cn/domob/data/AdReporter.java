/*
 * Sends tracking reports and offer-wall requests for one AdContainer. The constructor looks up the
 * impression, click and download report URLs once from ReportUrls, using the container's context.
 * The three single-report methods differ only in which of those URLs they pass to sendReport, and
 * reportBatch always uses the click URL. fetchData and submitInfo instead go through a new
 * OfferWallRequester, whose callbacks are given this reporter.
 */
package cn.domob.data;

import java.util.HashMap;

class AdReporter {
    static Logger LOG = new Logger(AdReporter.class.getSimpleName());
    String downloadUrl;
    String clickUrl;
    String impressionUrl;
    /**
     * Created empty in the constructor and returned as-is by getResult.
     */
    OfferResponse result;
    AdContainer adView;
    AdController controller;

    AdReporter(AdContainer adContainer, AdController controller) {
        this.result = new OfferResponse();

        this.adView = adContainer;
        this.controller = controller;
        ReportUrls.getInstance();
        this.impressionUrl = ReportUrls.getImpressionUrl(adContainer.getContext());
        ReportUrls.getInstance();
        this.clickUrl = ReportUrls.getClickUrl(adContainer.getContext());
        ReportUrls.getInstance();
        this.downloadUrl = ReportUrls.getDownloadUrl(adContainer.getContext());
    }

    /**
     * Builds the report map: rpURL and type are always set, and id only when it is non-null. A
     * null token sends an unsigned report; otherwise tr, rnd and vcode are added.
     */
    private void sendReport(String rpUrl, String type, String id, String token) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rpURL", rpUrl);
        if (id != null) {
            params.put("id", id);
        }

        params.put("type", type);

        if (token != null) {
            // The nonce and the signature are both derived from the device id, the publisher id
            // and the token together.
            SignedParams signedParams = RequestSigner.sign(DeviceInfo.getDeviceId(this.adView.getContext()), DeviceInfo.getPublisherId(), token);

            params.put("tr", token);

            params.put("rnd", signedParams.getNonce());
            params.put("vcode", signedParams.getSignature());
        }

        ReportSender.postReport(this.adView.getContext(), params);
    }

    public OfferResponse getResult() {
        return this.result;
    }

    protected void submitInfo(String name, String contact, String email) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("name", name);

        // The contact value is sent under the key id.
        params.put("id", contact);

        params.put("email", email);

        // orid is the current time in milliseconds written as text, so a clock reading of 12345 ms
        // gives "12345".
        params.put("orid", "" + System.currentTimeMillis());
        OfferWallRequester requester = new OfferWallRequester(this.adView.getContext());

        requester.requestType4(new SubmitCallback(this), params);
    }

    protected void fetchData() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("orid", "" + System.currentTimeMillis());
        OfferWallRequester requester = new OfferWallRequester(this.adView.getContext());
        requester.requestType1(new OfferFetchCallback(this), params);
    }

    protected void reportDownload(String type, String id, String token) {
        sendReport(this.downloadUrl, type, id, token);
    }

    protected void reportClick(String type, String id, String token) {
        sendReport(this.clickUrl, type, id, token);
    }

    protected void reportImpression(String type, String id, String token) {
        sendReport(this.impressionUrl, type, id, token);
    }

    /**
     * ids and tokens arrive as single strings and are sent as given, with no signing.
     */
    protected void reportBatch(String type, String ids, String tokens) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rpURL", this.clickUrl);
        params.put("type", type);
        params.put("ids", ids);
        params.put("trs", tokens);
        ReportSender.postReport(this.adView.getContext(), params);
    }
}
