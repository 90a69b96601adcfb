package cn.domob.data;

import android.widget.Toast;

final class SubmitToastRunnable implements Runnable {
    final SubmitCallback callback;

    SubmitToastRunnable(SubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Duration 0 is Toast.LENGTH_SHORT; this must run on the UI thread.
        Toast.makeText(this.callback.reporter.adView.getContext(), "提交成功", 0).show();
    }
}
