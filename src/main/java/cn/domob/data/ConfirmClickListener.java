/*
 * Listener for the confirm button of VideoAlertRunnable's alert; it opens the offer wall with the
 * controller's pending video.
 */
package cn.domob.data;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final VideoAlertRunnable task;

	ConfirmClickListener(VideoAlertRunnable runnable) {
        super();
        task = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// When canPlay is false, the click only closes the dialog.
    	if (task.canPlay) {
            task.host.openOfferWall(task.host.pendingVideo);
        }
    }
}
