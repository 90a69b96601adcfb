/*
 * Background thread that fetches the ad configuration. run first lets the controller prepare, then
 * sends a type-9 offer-wall request carrying the model version and a timestamp orid. initial is
 * always true here, so ConfigCallback calls the initial-load hook.
 */
package cn.domob.data;

import java.util.HashMap;

final class ConfigThread extends Thread {
    final AdController host;
    final boolean initial;

    ConfigThread(AdController controller) {
        super();
        host = controller;
        initial = true;
    }

    @Override
    public void run() {
        host.prepareConfig();
        HashMap<String, String> params = new HashMap<String, String>();
        ReportUrls.getInstance();
        String modelV = ReportUrls.getModelVersion(host.context);
        params.put("model_v", modelV);
        params.put("orid", "" + System.currentTimeMillis());
        OfferWallRequester requester = new OfferWallRequester(host.context);
        requester.requestType9(new ConfigCallback(this), params);
    }
}
