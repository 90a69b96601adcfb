/*
 * Display flags for a player configuration. All four start true and there are no setters, so
 * isCloseVisible, isAutoPlay and isProgressVisible always return true; fullScreen has no getter at
 * all.
 */
package cn.domob.video.player;

public final class PlaybackOptions {
    final PlayerConfig config;
    private boolean closeVisible = true;
    private boolean autoPlay = true;
    private boolean fullScreen = true;
    private boolean progressVisible = true;

    PlaybackOptions(PlayerConfig config) {
        this.config = config;
        fullScreen = true;
        closeVisible = true;
        autoPlay = true;
        progressVisible = true;
    }
    
    protected final boolean isCloseVisible() {
        return closeVisible;
    }

    protected final boolean isAutoPlay() {
        return autoPlay;
    }

    protected final boolean isProgressVisible() {
        return progressVisible;
    }
}
