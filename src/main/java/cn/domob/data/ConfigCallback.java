/*
 * Handles the reply to ConfigThread's config request. Both an error and a response end by calling
 * the controller's initial-load hook or its reload hook, chosen by the thread's initial flag. A
 * response is applied to the controller first.
 */
package cn.domob.data;

final class ConfigCallback implements AdConfigCallback {
    final ConfigThread task;

    ConfigCallback(ConfigThread thread) {
        task = thread;
    }

    @Override
    public void onError(OErrorInfo error) {
        if (task.initial) {
            task.host.onInitialConfigLoaded();
        } else {
            task.host.onConfigReloaded();
        }

        String message = (new StringBuilder("ConfigResponse:")).append(error.toString()).toString();
        AdController.LOG.debug();
    }

    @Override
    public void onResponse(AdConfig response) {
        // The config is applied before the hook runs, so anything the hook triggers already sees
        // the new config.
        task.host.applyConfig(response);
        if (task.initial) {
            task.host.onInitialConfigLoaded();
        } else {
            task.host.onConfigReloaded();
        }
    }
}
