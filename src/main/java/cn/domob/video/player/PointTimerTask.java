/*
 * Timer task that checks the playback position on each tick. It fires the minimum-play callback
 * once minPlayPosition is reached, fires a point event for each queued time point already passed,
 * and cancels its timer once nothing remains.
 */
package cn.domob.video.player;

import java.util.ArrayList;
import java.util.TimerTask;

final class PointTimerTask extends TimerTask {

	final VideoPlayer player;
	final ArrayList timePoints;
	
	PointTimerTask(VideoPlayer videoPlayer, ArrayList points) {
		player = videoPlayer;
		timePoints = points;
	}
	
	@Override
	public final void run() {
		if (player.mediaPlayer != null && player.progressListener != null) {
			int position = player.getPosition();
			if (player.minPlayPosition > 0 && !player.minPlayReached && position >= player.minPlayPosition) {
				VideoPlayer.onMinPlayReached(player, position);
				VideoPlayer.stopPointTimer(player);
			}
			// Points are consumed only from the front, so they must be in ascending order. For
			// example, [5000, 10000] at position 7000 fires 5000 and keeps 10000 queued.
			for (; timePoints.size() > 0 && ((Long) timePoints.get(0)).longValue() <= position; timePoints
					.remove(0)) {
				VideoPlayer.firePointEvent(player, (Long) timePoints.get(0));
			}
			if ((player.minPlayReached || player.minPlayPosition <= 0) && timePoints.size() == 0) {
				player.pointTimer.cancel();
			}
		}
	}
}
