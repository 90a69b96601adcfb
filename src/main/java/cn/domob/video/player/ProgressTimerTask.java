/*
 * Timer task that pushes the remaining seconds and percent played to the controller while the
 * player is prepared. Once the media player is gone, it cancels its timer and releases the player;
 * any exception is logged.
 */
package cn.domob.video.player;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {

	final VideoPlayer player;
	
	ProgressTimerTask(VideoPlayer videoPlayer) {
		player = videoPlayer;
	}

	@Override
	public final void run() {
		try {
			if (player.mediaPlayer != null) {
				if (player.isPrepared()) {
					int duration = player.mediaPlayer.getDuration();
					int currentPosition = player.getPosition();
					// Integer division truncates: duration 30000 and position 12500 give 17
					// seconds left and 41 percent.
					int seconds = (duration - currentPosition) / 1000;
					player.controller.setRemainingSeconds(seconds);
					if (currentPosition == duration) {
						player.controller.setProgressPercent(100);
					} else {
						int ratio = (currentPosition * 100) / duration;
						player.controller.setProgressPercent(ratio);
					}
				}
			} else {
				player.progressTimer.cancel();
				VideoPlayer.releaseAll(player);
			}
		} catch (Exception e) {
			VideoPlayer.logger.error();
		}
	}
}
