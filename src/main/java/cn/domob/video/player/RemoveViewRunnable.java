/*
 * Detaches the given view from its parent when run; the parent must be a non-null ViewGroup.
 */
package cn.domob.video.player;

import android.view.ViewGroup;

final class RemoveViewRunnable implements Runnable {
	final android.view.View view;
	final VideoPlayer player;
	
	RemoveViewRunnable(VideoPlayer videoplayer, android.view.View target) {
		player = videoplayer;
		view = target;
	}
	
	@Override
	public final void run() {
		((ViewGroup) view.getParent()).removeView(view);
	}
}
