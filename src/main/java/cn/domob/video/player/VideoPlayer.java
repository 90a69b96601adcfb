/*
 * Plays one local file. play creates the MediaPlayer and prepares it asynchronously. onPrepared
 * records the video size, scales the surface and, with auto-play, starts playback along with a 500
 * ms progress timer and a 200 ms time-point timer. The timers run on their own threads, while UI
 * work goes through the main-looper handler. close runs only once. Detaching from the window
 * releases the MediaPlayer. The static helpers take the player as an argument and work on its
 * fields.
 */
package cn.domob.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import cn.domob.data.Logger;

/*
 * 视频播放器：用 MediaPlayer 播放本地缓存的视频，计时报告进度、时间点和最小播放时间，
 * 关闭前确认，播放完显示结束页。
 */
public class VideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	static final Logger logger = new Logger(VideoPlayer.class.getSimpleName());

	Dialog fullScreenDialog;	// 全屏时承载 playerFrame 的对话框；本播放器不进入全屏，一直为 null
	Dialog confirmDialog;
	PlayerListener listener;
	ProgressListener progressListener;
	MediaPlayer mediaPlayer;
	/**
	 * The minimum play time in milliseconds; 0 when the config has none.
	 */
	int minPlayPosition;
	boolean minPlayReached;
	Timer pointTimer;
	Timer progressTimer;
	ViewGroup playerFrame;
	View playerView;
	ViewGroup.LayoutParams playerLayoutParams;
	MarginLayoutParams frameParams;
	int videoWidth;
	int videoHeight;
	Handler handler;
	Runnable closeRunnable;
	PlayerConfig config;
	PlayerController controller;
	final ArrayList points = new ArrayList();	// 未报告的时间点，升序
	private boolean prepared;
	private boolean completed;
	/**
	 * Makes close idempotent: the first call proceeds and later ones return at once.
	 */
	private boolean closed;

	public VideoPlayer(Context context, PlayerConfig config, PlayerListener listener, ProgressListener progressListener) {
		super(context);
		this.config = config;
		this.listener = listener;
		this.progressListener = progressListener;
		handler = new Handler(Looper.getMainLooper());
		closeRunnable = new Runnable() {
			@Override
			public void run() {
				close();
			}
		};
		// A negative value means none and becomes 0: -1 gives 0, while 15000 stays 15000.
		minPlayPosition = config.hasMinPlayTime() ? (int) config.getMinPlayTime() : 0;
		// The array is sorted as a clone, so the config's own array is not reordered. For example,
		// {5000, 1000} enters points as 1000, 5000.
		long[] timePoints = config.getTimePoints().clone();
		Arrays.sort(timePoints);
		for (long point : timePoints) {
			points.add(Long.valueOf(point));
		}
		playerFrame = new FrameLayout(context);
		frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(playerFrame, frameParams);
		SurfaceView surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		surface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePause();
			}
		});
		playerView = surface;
		playerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		controller = new PlayerController(this);
		new ResetLayoutRunnable(this).run();
	}

	/** 准备播放本地文件；准备好后通知 onPlayerReady，自动播放时随即开始。 */
	public final void play(String path) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Any playback error ends the session. Returning true marks it as handled, so
				// MediaPlayer does not go on to call the completion listener.
				close();
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			logger.error();
			close();
		}
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		prepared = true;
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		// If the view has no size yet, resizePlayer does nothing, and onSizeChanged redoes the
		// scaling later.
		resizePlayer(this, videoWidth, videoHeight);
		if (listener != null) {
			listener.onPlayerReady(this);
		}
		// Without auto-play nothing starts here. togglePause can start playback later, but it does
		// not create the timers.
		if (config.getOptions().isAutoPlay()) {
			mediaPlayer.start();
			controller.setPlaying(true);
			if (progressListener != null) {
				progressListener.onStart();
			}
			progressTimer = new Timer();
			progressTimer.schedule(new ProgressTimerTask(this), 0, 500);
			pointTimer = new Timer();
			pointTimer.schedule(new PointTimerTask(this, points), 0, 200);
		}
	}

	final int getPosition() {
		// Returns 0 before preparation and after finishPlayback clears mediaPlayer.
		return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	final boolean isPrepared() {
		return prepared;
	}

	final boolean isAtEnd() {
		return completed;
	}

	/** 暂停或继续（点视频画面） */
	final void togglePause() {
		// Ignored before preparation and after completion, so tapping a finished video does
		// nothing.
		if (mediaPlayer == null || !prepared || completed) {
			return;
		}
		boolean playing = mediaPlayer.isPlaying();
		if (playing) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		controller.setPlaying(!playing);
		if (listener != null) {
			if (playing) {
				listener.onPause();
			} else {
				listener.onResume();
			}
		}
	}

	/** 关闭按钮：播放完直接关闭，否则暂停并确认。 */
	final void requestClose() {
		// With no MediaPlayer, whether never played or already released, there is nothing to
		// confirm.
		if (completed || mediaPlayer == null) {
			close();
			return;
		}
		// Records whether the video was playing, so Cancel resumes only what this request paused.
		boolean resume = mediaPlayer.isPlaying();
		if (resume) {
			togglePause();
		}
		confirmDialog = new AlertDialog.Builder(getContext()).setMessage("视频还没有播放完，确定要关闭吗？")
				.setPositiveButton("确定", new DialogClickListener(this))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (resume) {
							togglePause();
						}
					}
				}).show();
	}

	public final void close() {
		if (closed) {
			return;
		}
		closed = true;
		handler.removeCallbacks(closeRunnable);
		new CloseDialogRunnable(this).run();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted so the resize runs after the current layout pass instead of changing layout
		// params inside it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				resizePlayer(VideoPlayer.this, videoWidth, videoHeight);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window stops both timers and releases the MediaPlayer, even if close was
		// never called.
		finishPlayback(this);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}

	static void attachView(VideoPlayer vp, View view) {
		vp.playerFrame.addView(view);
	}

	static void detachLayout(VideoPlayer vp, ViewGroup layout) {
		new RemoveViewRunnable(vp, layout).run();
	}

	static boolean isFullScreen(VideoPlayer vp) {
		return vp.fullScreenDialog != null;
	}

	static void exitFullScreen(VideoPlayer vp) {
		vp.handler.post(new ShowPlayerRunnable(vp));
	}

	static void releaseDialog(VideoPlayer vp) {
		vp.fullScreenDialog = null;
	}

	/** 画面按视频比例放进播放器 */
	static void resizePlayer(VideoPlayer vp, int width, int height) {
		int w = vp.getWidth();
		int h = vp.getHeight();
		if (width > 0 && height > 0 && w > 0 && h > 0) {
			// Fits the video inside and keeps its aspect ratio. A 1280x720 video in a 1080x1920
			// view gets scale min(0.84375, 2.667) = 0.84375, which gives 1080x607.
			float scale = Math.min((float) w / width, (float) h / height);
			vp.playerLayoutParams.width = (int) (width * scale);
			vp.playerLayoutParams.height = (int) (height * scale);
			vp.playerView.setLayoutParams(vp.playerLayoutParams);
		}
	}

	/** 播放到了最后：记下，并报告完成节点（视频时长） */
	static void markCompleted(VideoPlayer vp) {
		vp.completed = true;
		if (vp.progressListener != null) {
			// Reads the duration, so this must run before finishPlayback sets mediaPlayer to null.
			vp.progressListener.onPlayFinished(vp.mediaPlayer.getDuration());
		}
	}

	static void firePointEvent(VideoPlayer vp, Long point) {
		// There is no null check here or in onMinPlayReached, so callers must check that a
		// ProgressListener was given.
		vp.progressListener.onPlayPhase(point.longValue());
	}

	static void onMinPlayReached(VideoPlayer vp, int position) {
		vp.minPlayReached = true;
		vp.progressListener.onMinPlayed(position);
	}

	/** 最小播放时间已到；时间点也报告完时停掉时间点计时 */
	static void stopPointTimer(VideoPlayer vp) {
		// Cancels only when every point has been reported; otherwise the point timer keeps running
		// for the rest.
		if (vp.points.isEmpty()) {
			vp.pointTimer.cancel();
		}
	}

	static void stopTimers(VideoPlayer vp) {
		if (vp.progressTimer != null) {
			vp.progressTimer.cancel();
		}
		if (vp.pointTimer != null) {
			vp.pointTimer.cancel();
		}
	}

	static void releaseAll(VideoPlayer vp) {
		stopTimers(vp);
		// Clears every post still queued on the main-looper handler, including pending UI updates.
		vp.handler.removeCallbacksAndMessages(null);
	}

	static void finishPlayback(VideoPlayer vp) {
		stopTimers(vp);
		// Releases and then nulls, so getPosition, togglePause and requestClose see no player
		// afterwards.
		if (vp.mediaPlayer != null) {
			vp.mediaPlayer.release();
			vp.mediaPlayer = null;
		}
	}

	static void notifyPlayerClosed(VideoPlayer vp) {
		if (vp.listener != null) {
			// clearCache runs before onClose; without a listener, neither is sent.
			vp.listener.clearCache();
			vp.listener.onClose();
		}
	}
}
