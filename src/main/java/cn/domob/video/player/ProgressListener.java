/*
 * Progress callbacks for an ad's playback: start, phase points, minimum effective play and finish.
 */
package cn.domob.video.player;

public interface ProgressListener {
	void onPlayPhase(long playPhase);	// 广告播放进度
	void onMinPlayed(long minPlay);		// 最小有效播放节点
	void onPlayFinished(long finishNodePostFix);	// 播放完成的节点
	void onStart();						// 广告开始时调用
}
