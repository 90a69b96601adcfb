/*
 * Shows an alert that names the reward unit and offers to open the offer wall; run stores the
 * shown dialog on the controller.
 */
package cn.domob.data;

import android.app.AlertDialog;

final class VideoAlertRunnable implements Runnable {
    final AdController host;
    final String rewardName;
    final boolean canPlay;


    VideoAlertRunnable(AdController controller, String unitName, boolean canPlay) {
        host = controller;
        rewardName = unitName;
        this.canPlay = canPlay;
    }

    @Override
    public void run() {
        // %s is filled with rewardName. The confirm listener is attached as the negative button
        // and the cancel listener as the positive button, so each listener matches its button's
        // label.
        host.alertDialog = new AlertDialog.Builder(host.context).setMessage(String.format("现在没有视频啦，去免费获取更多%s？", rewardName))
                .setNegativeButton("确定", new ConfirmClickListener(this)).setPositiveButton("取消", new CancelClickListener(this))
                .show();
    }
}
