/*
 * Click handler for the player's confirm dialog: it tells the listener playback stopped, dismisses
 * the dialog, then closes the player.
 */
package cn.domob.video.player;

import android.content.DialogInterface;

final class DialogClickListener implements android.content.DialogInterface.OnClickListener {

	final VideoPlayer player;
	
	DialogClickListener(VideoPlayer videoplayer) {
		player = videoplayer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (player.listener != null) {
			player.listener.onStop();
		}
		player.confirmDialog.dismiss();
		player.close();
	}
}
