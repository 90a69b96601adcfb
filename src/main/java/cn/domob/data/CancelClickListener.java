/*
 * Listener for the cancel button of VideoAlertRunnable's alert; it keeps the runnable but does
 * nothing when clicked.
 */
package cn.domob.data;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final VideoAlertRunnable task;

    CancelClickListener(VideoAlertRunnable runnable) {
        super();
        task = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
