/*
 * Rebuilds the player frame: it clears the frame, restores the player view's saved layout params
 * and re-attaches it, and adds the controller view when progress is visible. Any running progress
 * timer is then cancelled.
 */
package cn.domob.video.player;

final class ResetLayoutRunnable implements Runnable {
    final VideoPlayer player;
    
    ResetLayoutRunnable(VideoPlayer videoplayer) {
        player = videoplayer;
    }

    @Override
    public final void run() {
        player.playerFrame.removeAllViews();
        player.playerView.setLayoutParams(player.playerLayoutParams);
        VideoPlayer.attachView(player, player.playerView);
        PlaybackOptions options = player.config.getOptions();
        options.isAutoPlay();
        
        if (options.isProgressVisible()) {
            VideoPlayer.attachView(player, player.controller.getView());
        }
        if (player.progressTimer != null) {
            player.progressTimer.cancel();
        }
    }
}
