/*
 * Tests VideoPlayer alone, with the shadow media player reporting 2000 ms for a fixed path.
 * PlayerConfig takes a min play time, time points in ms and end-card HTML, and the tests cover a
 * min time of 1000, -1 and 0. A Recorder logs every listener callback into events in call order.
 * play starts playback, idles the looper once, then stops the timer threads, so the tests run
 * PointTimerTask and ProgressTimerTask by hand at chosen simulated times.
 */
package cn.domob.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private static final String PATH = "/cache/domob/g/v.mp4";
	private final List<String> events = new ArrayList<>();
	private Activity activity;

	private final class Recorder implements PlayerListener, ProgressListener {
		public void onPause() { events.add("pause"); }
		public void onPlayerReady(VideoPlayer videoPlayer) { events.add("ready"); }
		public void onStop() { events.add("stop"); }
		public void onClose() { events.add("close"); }
		public void onResume() { events.add("resume"); }
		public void onOverrideUrl(String url) { events.add("url " + url); }
		public void clearCache() { events.add("clearCache"); }
		public void onPlayPhase(long phase) { events.add("phase " + phase); }
		public void onMinPlayed(long minPlay) { events.add("min " + minPlay); }
		public void onPlayFinished(long node) { events.add("finish " + node); }
		public void onStart() { events.add("start"); }
	}

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(2000, 0));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private VideoPlayer play(PlayerConfig config) {
		Recorder recorder = new Recorder();
		VideoPlayer player = new VideoPlayer(activity, config, recorder, recorder);
		player.play(PATH);
		idle(0);
		// the timer threads are stopped; their tasks are run by hand below
		VideoPlayer.stopTimers(player);
		return player;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void reportsPointsMinAndFinishThenClosesAfterTheMinTime() {
		// The points are given unsorted, yet the events report 500 before 1500.
		VideoPlayer player = play(new PlayerConfig(1000, new long[] {1500, 500}, "<a href='domob://videoclose'>x</a>"));
		PointTimerTask points = new PointTimerTask(player, player.points);
		ProgressTimerTask progress = new ProgressTimerTask(player);
		idle(600);
		points.run();
		idle(600);
		points.run();
		progress.run();
		idle(0);
		// At 1200 ms of 2000 ms the progress bar reads 60.
		assertEquals(60, player.controller.progressBar.getProgress());
		assertEquals("0秒", player.controller.remainingText.getText().toString());
		idle(400);
		points.run();
		// The min report carries the position of the first point check at or past 1000 ms, here
		// 1200.
		assertEquals(Arrays.asList("ready", "start", "phase 500", "min 1200", "phase 1500"), events);
		events.clear();

		idle(400);	// the end: the end view shows, closing waits the min time
		assertEquals(Arrays.asList("finish 2000"), events);
		assertNotNull(player.controller.endView);
		assertEquals(View.GONE, player.controller.progressBar.getVisibility());
		// 999 ms after the end nothing new has happened; the close comes at 1000 ms, after
		// clearCache, and releases the media player.
		idle(999);
		assertEquals(1, events.size());
		idle(1);
		assertEquals(Arrays.asList("finish 2000", "clearCache", "close"), events);
		assertNull(player.mediaPlayer);
	}

	@Test
	public void closingBeforeTheEndPausesAndAsksToConfirm() {
		// No min time, no points and no end card.
		VideoPlayer player = play(new PlayerConfig(-1, null, null));
		// Closing before the end pauses playback and shows the confirmation, and the negative
		// button resumes playback.
		player.controller.closeButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("视频还没有播放完，确定要关闭吗？", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, player.controller.pauseMark.getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(player.mediaPlayer.isPlaying());

		player.controller.closeButton.performClick();
		// The positive button stops playback, clears the cache and closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Arrays.asList("ready", "start", "pause", "resume", "pause", "stop", "clearCache", "close"), events);
		assertNull(player.mediaPlayer);
	}

	@Test
	public void withoutMinTimeTheEndViewStaysRoutesLinksAndClosesWithoutConfirm() {
		VideoPlayer player = play(new PlayerConfig(-1, null, "<a href='domob://inapp?url=x'>x</a>"));
		// With -1 the end view stays open past the end, and its links are passed to onOverrideUrl.
		idle(5000);
		shadowOf(player.controller.endView).getWebViewClient()
				.shouldOverrideUrlLoading(player.controller.endView, "domob://inapp?url=x");
		// After the end, closing asks for no confirmation.
		player.controller.closeButton.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("ready", "start", "finish 2000", "url domob://inapp?url=x", "clearCache", "close"), events);
	}

	@Test
	public void zeroMinTimeClosesAtTheEnd() {
		// With a min time of 0 the player closes right at the end, and no end view is ever made
		// for the HTML.
		VideoPlayer player = play(new PlayerConfig(0, null, "<p>end</p>"));
		idle(2000);
		assertNull(player.controller.endView);
		assertEquals(Arrays.asList("ready", "start", "finish 2000", "clearCache", "close"), events);
	}
}
