/*
 * Callbacks a VideoPlayer sends to its host for pause, resume, stop, close, readiness, overridden
 * URLs and cache clearing.
 */
package cn.domob.video.player;

public interface PlayerListener {
	public abstract void onPause();
	public abstract void onPlayerReady(VideoPlayer videoPlayer);
	public abstract void onStop();
	public abstract void onClose();
	public abstract void onResume();
	public abstract void onOverrideUrl(String urlString);
	public abstract void clearCache();
}
