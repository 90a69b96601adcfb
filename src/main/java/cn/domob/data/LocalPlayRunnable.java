/*
 * Plays the cached video at path using settings from the response's first video, passing owner to
 * the player twice as its listener arguments.
 */
package cn.domob.data;

import cn.domob.video.player.PlayerConfig;
import cn.domob.video.player.VideoPlayer;

/**
 * 播放已缓存的视频：最小播放时间取 imp_min（毫秒，没有时为 -1），时间点取 imp_progress 的 d_<毫秒>，
 * 结束页取 detail。播放器准备好后由 VideoAd.onPlayerReady 显示。
 */
final class LocalPlayRunnable implements Runnable {
	final VideoAd owner;
	final VideoResponse response;
	final String path;

	LocalPlayRunnable(VideoAd videoAd, VideoResponse response, String path) {
		this.owner = videoAd;
		this.response = response;
		this.path = path;
	}

	@Override
	public final void run() {
		VideoInfo info = response.getFirstVideo();
		long minPlayTime;
		try {
			// Long.parseLong throws NumberFormatException on null as well, so "5000" gives 5000 ms
			// while null or "" gives -1.
			minPlayTime = Long.parseLong(info.getImpMin());
		} catch (NumberFormatException e) {
			minPlayTime = -1;
		}
		new VideoPlayer(owner.context, new PlayerConfig(minPlayTime, VideoAd.parseTimePoints(info.getImpProgressMap()),
				response.getFirstVideoObject().optString("detail")), owner, owner).play(path);
	}
}
