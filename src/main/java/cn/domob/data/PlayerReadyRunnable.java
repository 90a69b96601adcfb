/*
 * Must run on the UI thread: wraps the prepared player in a new full-screen, title-less dialog,
 * shows it and stores it in owner.dialog.
 */
package cn.domob.data;

import android.app.Dialog;

import cn.domob.video.player.VideoPlayer;

/**
 * 在 UI 线程上把准备好的播放器放进全屏对话框显示；对话框记在 VideoAd.dialog，关闭视频时关掉它。
 */
final class PlayerReadyRunnable implements Runnable {
	final VideoAd owner;
	final VideoPlayer player;

	PlayerReadyRunnable(VideoAd videoAd, VideoPlayer videoPlayer) {
		this.owner = videoAd;
		this.player = videoPlayer;
	}

	@Override
	public final void run() {
		Dialog dialog = new Dialog(owner.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(player);
		dialog.show();
		owner.dialog = dialog;
	}
}
