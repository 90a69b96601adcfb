/*
 * Closes the player. A full-screen dialog, if one is open, is dismissed and released first; then
 * playback is finished and the close is notified.
 */
package cn.domob.video.player;

final class CloseDialogRunnable implements Runnable {

	final VideoPlayer player;
	
	CloseDialogRunnable(VideoPlayer videoPlayer) {
		player = videoPlayer;
	}
	
	@Override
	public final void run() {
		if (player.fullScreenDialog != null) {
			player.fullScreenDialog.dismiss();
			VideoPlayer.releaseDialog(player);
		}
		VideoPlayer.finishPlayback(player);
		VideoPlayer.notifyPlayerClosed(player);
	}
}
