/*
 * Shows a short confirmation toast with the context of the submitting reporter's view;
 * SubmitCallback posts it through runOnUiThread.
 */
package cn.domob.data;

import android.widget.Toast;

final class SubmitToastRunnable implements Runnable {
    final SubmitCallback callback;

    SubmitToastRunnable(SubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // This must run on the UI thread.
        Toast.makeText(this.callback.reporter.adView.getContext(), "提交成功", Toast.LENGTH_SHORT).show();
    }
}
