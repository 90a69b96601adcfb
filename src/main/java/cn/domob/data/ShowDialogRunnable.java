/*
 * Builds a new AdContainer and a translucent, title-less Dialog on the controller, loads the
 * content, shows the dialog and sets showing. The view and dialog work needs the Android UI
 * thread.
 */
package cn.domob.data;

import android.app.Dialog;

final class ShowDialogRunnable implements Runnable {
    final AdController host;

    ShowDialogRunnable(AdController adController) {
        host = adController;
    }

    @Override
    public void run() {
        host.container = new AdContainer(host.context, host);
        host.dialog = new Dialog(host.context, android.R.style.Theme_Translucent_NoTitleBar);
        host.dialog.setContentView(host.container);
        // Content starts loading after the container is attached to the dialog and before the
        // dialog is shown.
        host.container.loadContent();
        host.dialog.show();
        host.showing = true;
    }
}
