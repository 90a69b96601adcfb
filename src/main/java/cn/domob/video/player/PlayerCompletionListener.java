/*
 * Runs when the media player reaches the end. It marks the player completed, leaves full screen
 * and clears the controller's playing state. With a minimum play time of zero or less the player
 * closes at once. A positive value shows the end view and schedules closeRunnable after that many
 * milliseconds. Without a minimum play time, only the end view is shown.
 */
package cn.domob.video.player;

import android.media.MediaPlayer;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
	final VideoPlayer player;
	
	PlayerCompletionListener(VideoPlayer vp) {
		player = vp;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		VideoPlayer.logger.debug();
		VideoPlayer.markCompleted(player);
		if (VideoPlayer.isFullScreen(player)) {
			VideoPlayer.exitFullScreen(player);
		}

		player.controller.setPlaying(false);
		if (player.config.hasMinPlayTime()) {
			long minPlayTime = player.config.getMinPlayTime();
			if (minPlayTime <= 0) {
				player.close();
			} else if (minPlayTime > 0) {
				if (player.isAtEnd()) {
					VideoPlayer.stopTimers(player);
				}
				player.handler.postDelayed(player.closeRunnable, minPlayTime);
				player.controller.showEndView();
			}
		} else {
			if (player.isAtEnd()) {
				VideoPlayer.stopTimers(player);
			}
			player.controller.showEndView();
		}
	}
}
