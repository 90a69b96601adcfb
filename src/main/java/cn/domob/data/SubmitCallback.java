/*
 * Handles the result of AdReporter.submitInfo by posting a toast runnable through runOnUiThread.
 * The reporter view's context must be an Activity for this cast to work.
 */
package cn.domob.data;

import android.app.Activity;

final class SubmitCallback implements SubmitResultListener {
    final AdReporter reporter;

    SubmitCallback(AdReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResult(Boolean isSuccess) {
        // A failed submission shows nothing.
        if (isSuccess) {
            ((Activity) this.reporter.adView.getContext()).runOnUiThread(new SubmitToastRunnable(this));
        }
    }
}
