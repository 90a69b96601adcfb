/*
 * The overlay is one FrameLayout whose children are added in order, so later ones draw on top.
 * setProgressPercent and setRemainingSeconds post to the player's main-looper handler, so timer
 * threads may call them. setPlaying and showEndView change views directly and must run on the main
 * thread.
 */
package cn.domob.video.player;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * 播放器上层：进度条、剩余秒数、暂停标记、关闭按钮，播放完后的结束页。
 * 进度由计时线程送来，转到主线程更新。
 */
final class PlayerController {
	final VideoPlayer player;
	final FrameLayout view;
	final ProgressBar progressBar;
	final TextView remainingText;
	final TextView pauseMark;
	final TextView closeButton;
	WebView endView;

	PlayerController(VideoPlayer videoPlayer) {
		player = videoPlayer;
		view = new FrameLayout(player.getContext());
		progressBar = new ProgressBar(player.getContext(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		view.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		remainingText = label("", Gravity.BOTTOM | Gravity.LEFT);
		// Visible from the start until setPlaying(true), so it shows while the video is prepared
		// but not yet playing.
		pauseMark = label("▶", Gravity.CENTER);
		pauseMark.setTextSize(48);
		closeButton = label("关闭", Gravity.TOP | Gravity.RIGHT);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.requestClose();
			}
		});
		closeButton.setVisibility(player.config.getOptions().isCloseVisible() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds a white, padded label to the overlay at the given gravity and returns it.
	 */
	private TextView label(String text, int gravity) {
		TextView label = new TextView(player.getContext());
		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setPadding(16, 16, 16, 16);
		view.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return label;
	}

	final View getView() {
		return view;
	}

	final void setPlaying(boolean playing) {
		pauseMark.setVisibility(playing ? View.GONE : View.VISIBLE);
	}

	final void setProgressPercent(int percent) {
		// Posting moves the update to the main thread, where views may be changed.
		player.handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(percent);
			}
		});
	}

	final void setRemainingSeconds(int seconds) {
		player.handler.post(new Runnable() {
			@Override
			public void run() {
				remainingText.setText(seconds + "秒");
			}
		});
	}

	/** 结束页：其中的链接交给 onOverrideUrl；关闭按钮留在最上面 */
	final void showEndView() {
		progressBar.setVisibility(View.GONE);
		remainingText.setVisibility(View.GONE);
		pauseMark.setVisibility(View.GONE);
		String page = player.config.getEndPage();
		// With no end page, only the progress parts are hidden and the close button remains.
		if (page == null || page.length() == 0) {
			return;
		}
		endView = new WebView(player.getContext());
		endView.getSettings().setJavaScriptEnabled(true);
		endView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				if (player.listener != null) {
					player.listener.onOverrideUrl(url);
				}
				// Returning true keeps every link out of the end view; with no listener the click
				// is dropped.
				return true;
			}
		});
		// Any page that does not start with http or file: is treated as inline HTML.
		if (page.startsWith("http") || page.startsWith("file:")) {
			endView.loadUrl(page);
		} else {
			endView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
		}
		// Index 0 places the end view beneath the labels added earlier.
		view.addView(endView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
