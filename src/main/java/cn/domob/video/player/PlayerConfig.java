/*
 * Immutable play settings; null time points become an empty array, and the PlaybackOptions object
 * is built from this config.
 */
package cn.domob.video.player;

/*
 * 播放参数：最小播放时间（毫秒，负数为没有；播放完后也用作结束页停留时间）、
 * 进度监测时间点（毫秒）和结束页（URL 或 HTML）。
 */
public final class PlayerConfig {
	private final long minPlayTime;
	private final long[] timePoints;
	private final String endPage;
	private final PlaybackOptions options;

	public PlayerConfig(long minPlayTime, long[] timePoints, String endPage) {
		this.minPlayTime = minPlayTime;
		this.timePoints = timePoints != null ? timePoints : new long[0];
		this.endPage = endPage;
		options = new PlaybackOptions(this);
	}

	final PlaybackOptions getOptions() {
		return options;
	}

	final boolean hasMinPlayTime() {
		// Zero counts as a minimum; only a negative value means none.
		return minPlayTime >= 0;
	}

	final long getMinPlayTime() {
		return minPlayTime;
	}

	final long[] getTimePoints() {
		return timePoints;
	}

	final String getEndPage() {
		return endPage;
	}
}
