/*
 * Returns the player from full screen to the inline frame, and only when a full-screen dialog
 * exists. It detaches the frame, dismisses and releases the dialog, resizes to the video size,
 * zeroes the margins and re-adds the frame.
 */
package cn.domob.video.player;

final class ShowPlayerRunnable implements Runnable {
	final VideoPlayer player;

	ShowPlayerRunnable(VideoPlayer videoplayer) {
		player = videoplayer;
	}

	@Override
	public final void run() {
		if (player.fullScreenDialog != null) {
			player.getPosition();
			VideoPlayer.detachLayout(player, player.playerFrame);
			player.fullScreenDialog.dismiss();
			VideoPlayer.releaseDialog(player);
			VideoPlayer.resizePlayer(player, player.videoWidth, player.videoHeight);
			player.frameParams.topMargin = 0;
			player.frameParams.leftMargin = 0;
			player.addView(player.playerFrame);
		}
	}
}
