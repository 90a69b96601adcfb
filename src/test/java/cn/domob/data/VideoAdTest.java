/*
 * Drives AdController's video path end to end against AdServer, which is started once per class
 * and records every request it receives. received(path, key, value), shared from OfferWallTest,
 * lists the recorded requests by path and parameter, and await is used to wait until a condition
 * holds. Each test gets a fresh activity and a controller pointed at the server, with the server's
 * videos cleared and the close listener recording into closed. Main-looper time is advanced only
 * by idleFor, so the progress, min and finish reports happen at chosen simulated milliseconds. The
 * helpers find views inside dialogs and build conditions that match the reports for video 7 signed
 * with tr7.
 */
package cn.domob.data;

import static cn.domob.data.OfferWallTest.await;
import static cn.domob.data.OfferWallTest.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adserver.AdServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.domob.resource.cache.ResourceCache;

/** The video path as AdController runs it, against the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
	/**
	 * Base URL returned by AdServer.start and shared by every test in the class.
	 */
	private static String base;
	private Activity activity;
	private AdController controller;
	/**
	 * Records each call of the controller's close listener; the tests expect exactly one entry.
	 */
	private final List<String> closed = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		base = AdServer.start();
	}

	@Before
	public void setUp() {
		AdController.setServerUrl(base);
		AdServer.clearVideos();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller = new AdController(activity, "pub1", "u1");
		controller.listener = () -> closed.add("close");
	}

	/**
	 * Runs the main-looper tasks due within ms of simulated time; playback in these tests moves
	 * only through this.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A report of this type for video 7 at the given report URL, signed with its tr. */
	private static Callable<Boolean> reported(String path, String type) {
		return () -> {
			// Matches when any recorded request at path of this type carries id 7, tr7 and a vcode
			// of any value.
			for (Map<String, String> m : received(path, "type", type)) {
				if ("7".equals(m.get("id")) && "tr7".equals(m.get("tr")) && m.get("vcode") != null) {
					return true;
				}
			}
			return false;
		};
	}

	/**
	 * Condition: an impression report of type video_imp for video 7 in this phase, whose total is
	 * the play position in milliseconds.
	 */
	private static Callable<Boolean> progress(String phase, String total) {
		return () -> {
			for (Map<String, String> m : received("/rp/imp", "phase", phase)) {
				if ("video_imp".equals(m.get("type")) && "7".equals(m.get("id")) && total.equals(m.get("total"))) {
					return true;
				}
			}
			return false;
		};
	}

	/**
	 * Depth-first search from view, the root included, returning the first view the predicate
	 * accepts or null.
	 */
	private static View find(View view, Predicate<View> wanted) {
		if (wanted.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static WebView webView(Dialog dialog) {
		// The first WebView in the dialog's window, such as the end card.
		return (WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView);
	}

	/** The config (report URLs) comes with the wall, as in the game; the wall is closed again. */
	private void openAndCloseWall() throws Exception {
		controller.showOfferWall();
		await(() -> controller.dialog != null && controller.dialog.isShowing());
		controller.dialog.dismiss();
	}

	/** The first answer caches video 7, the second plays it; returns the playing ad. */
	private VideoAd play(String impMin) throws Exception {
		// Registers video 7 signed with tr7; impMin is passed on as given, and the tests that do
		// not check the min report pass an empty string.
		AdServer.addVideo("7", "30", "tr7", impMin);
		openAndCloseWall();
		controller.showVideo();
		// The first showVideo only caches: the ad's dialog stays null until the file exists in
		// group and name v7.
		await(() -> controller.loaded && ResourceCache.find(activity, "v7", "v7") != null);
		VideoAd cachedOnly = controller.video;
		assertNull(cachedOnly.dialog);
		String path = ResourceCache.find(activity, "v7", "v7").getPath();
		// The cached file must hold exactly the bytes the server serves.
		assertArrayEquals(AdServer.VIDEO.getBytes(), Files.readAllBytes(Paths.get(path)));
		// Tells the shadow media player that the file lasts 2000 ms, so playback can run in
		// simulated time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller.showVideo();
		// The second call builds a new VideoAd that plays from the cache and shows its dialog.
		await(() -> controller.video != cachedOnly && controller.video.dialog != null && controller.video.dialog.isShowing());
		// The start of playback is reported with total 0.
		await(progress("start", "0"));
		return controller.video;
	}

	@Test
	public void aCachedVideoPlaysWithProgressPointsMinAndFinishReportedAndMonitorsCalled() throws Exception {
		VideoAd video = play("1000");
		// The video request has rt=8 and carries the publisher id and an orid.
		Map<String, String> request = received("/", "rt", "8").get(0);
		assertEquals("pub1", request.get("ipb"));
		assertNotNull(request.get("orid"));
		// Fetching the file is reported to /rp/rp with the video URL as its id.
		assertFalse(received("/rp/rp", "id", base + "/video/v7.mp4").isEmpty());
		SharedPreferences freq = activity.getSharedPreferences("domob_video_freq", Context.MODE_PRIVATE);
		// Storing the video writes a timestamp under the s_ key of its frequency entry.
		assertTrue(freq.getLong("s_day_7", 0) > 0);

		// At 600 ms the 500 ms point has passed, which sends both a progress report and a monitor
		// call with p=500.
		idleFor(600);
		await(progress("progress", "500"));
		await(() -> !received("/monitor/7", "p", "500").isEmpty());
		idleFor(600);
		// By 1200 ms the min report for an impMin of 1000 has gone out.
		await(() -> !received("/rp/imp", "phase", "min").isEmpty());
		idleFor(400);
		// At 1600 ms the 1500 ms point is reported the same way.
		await(progress("progress", "1500"));
		await(() -> !received("/monitor/7", "p", "1500").isEmpty());
		idleFor(500);	// the end: finish, the play act and the frequency record
		await(progress("finish", "2000"));
		await(reported("/rp/action", "video_play_act"));
		// A finished play adds one to the p_ play count.
		assertEquals(1, freq.getInt("p_day_7", 0));
		assertTrue(video.dialog.isShowing());
		idleFor(1000);	// the end page stays the min time, then the player closes and drops the cache
		assertFalse(video.dialog.isShowing());
		// Closing deletes the cached file, so find returns null.
		assertNull(ResourceCache.find(activity, "v7", "v7"));
		assertEquals(Arrays.asList("close"), closed);
	}

	@Test
	public void pauseResumeAndStopReportAndClosingAsksToConfirm() throws Exception {
		VideoAd video = play("");
		View root = video.dialog.getWindow().getDecorView();
		// Each tap on the video surface toggles between pause and resume, and each toggle is
		// reported as an event.
		View surface = find(root, v -> v instanceof SurfaceView);
		surface.performClick();
		await(reported("/rp/event", "video_pause"));
		surface.performClick();
		await(reported("/rp/event", "video_resume"));
		// Clicking the close label before the end shows a confirmation; confirming reports
		// video_stop, closes the dialog and calls the listener once.
		find(root, v -> v instanceof TextView && "关闭".contentEquals(((TextView) v).getText())).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("视频还没有播放完，确定要关闭吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(reported("/rp/event", "video_stop"));
		assertFalse(video.dialog.isShowing());
		assertEquals(Arrays.asList("close"), closed);
	}

	@Test
	public void withNoVideoTheAlertOffersTheWallAndConfirmingOpensIt() throws Exception {
		// Binding to port 0 and closing at once leaves a loopback port that nothing listens on, so
		// the video request fails to connect.
		ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		down.close();
		AdController.setServerUrl("http://127.0.0.1:" + down.getLocalPort() + "/");
		controller.showVideo();	// no answer: the same alert; cancel leaves it at that
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("现在没有视频啦，去免费获取更多？", shadowOf(alert).getMessage().toString());
		// On this failure path the positive button only closes the alert and opens no wall.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(controller.dialog);

		AdController.setServerUrl(base);
		ShadowAlertDialog.reset();
		// A reply without videos shows the same alert, and its negative button opens the wall,
		// which fetches offers with rt=1.
		controller.showVideo();	// an answer without videos
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && controller.loaded);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> controller.dialog != null && controller.dialog.isShowing() && !received("/", "rt", "1").isEmpty());

		// with the wall open, confirming only closes the alert
		ShadowAlertDialog.reset();
		// Counts the config requests so far; with the wall already open, the negative button must
		// not open it again, so no new rt=9 may appear.
		int configs = received("/", "rt", "9").size();
		controller.showVideo();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The sleep and the idle give any stray request time to arrive before the count is
		// compared.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(configs, received("/", "rt", "9").size());
	}

	@Test
	public void theEndCardsActionsWork() throws Exception {
		VideoAd video = play("");
		// 2100 ms passes the 2000 ms end, so the end card is loaded.
		idleFor(2100);
		await(progress("finish", "2000"));
		WebView end = webView(video.dialog);
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(end).getLastLoadDataWithBaseURL().data);
		Map<String, String> link = new HashMap<String, String>();
		while (links.find()) {
			link.put(Uri.parse(links.group(1)).getHost(), links.group(1));
		}
		String landing = base + "/landing.html";
		ShadowDialog.reset();
		// Both the http link and the outapp link open the landing page through an external
		// ACTION_VIEW intent, and these jumps are reported as detail_jump.
		for (String action : new String[] { "127.0.0.1", "outapp" }) {
			shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, link.get(action));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(landing, view.getDataString());
		}
		await(reported("/rp/detail", "detail_jump"));

		// inapp shows the landing page in a dialog with its own WebView; dismissing that dialog
		// reports load_cancel.
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, link.get("inapp"));
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		assertEquals(landing, shadowOf(webView(browser)).getLastLoadedUrl());
		browser.dismiss();
		await(reported("/rp/event", "load_cancel"));

		// The download link fetches the apk, reports each step and starts an install intent with
		// the package-archive type.
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, link.get("download"));
		await(reported("/rp/detail", "detail_download"));
		await(reported("/rp/event", "download_start"));
		await(reported("/rp/event", "download_finish"));
		assertFalse(received("/files/app.apk", null, null).isEmpty());
		assertEquals("application/vnd.android.package-archive", shadowOf(activity.getApplication()).getNextStartedActivity().getType());

		// The launch link starts the app's main activity and reports la_success and an act action.
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, link.get("launch"));
		assertEquals("com.sydetro.meizhirun.MZRun", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		await(reported("/rp/event", "la_success"));
		await(() -> !received("/rp/action", "type", "act").isEmpty());

		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, link.get("toast"));
		assertEquals("谢谢观看", ShadowToast.getTextOfLatestToast());

		// A URL without a host matches no action and leaves the dialog open.
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, "mailto:ads@example.com"); // no host: passed over
		assertTrue(video.dialog.isShowing());
		// videoclose closes the dialog and calls the listener once.
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, link.get("videoclose"));
		assertFalse(video.dialog.isShowing());
		assertEquals(Arrays.asList("close"), closed);
	}

	@Test
	public void timePointsAreTheMillisecondsOfTheDKeys() {
		HashMap<String, String[]> map = new HashMap<String, String[]>();
		// Only keys of d_ followed by a number become points, so start and d_x are skipped; the
		// result's order is not fixed, hence the sort.
		for (String key : new String[] { "d_1500", "d_500", "start", "d_x" }) {
			map.put(key, new String[0]);
		}
		long[] points = VideoAd.parseTimePoints(map);
		Arrays.sort(points);
		assertArrayEquals(new long[] { 500, 1500 }, points);
		// A null map gives an empty array rather than an exception.
		assertEquals(0, VideoAd.parseTimePoints(null).length);
	}

	@Test
	public void theDownloadAndLandingCallbacksBecomeReports() throws Exception {
		// Opening the wall first loads the config whose report URLs these callbacks post to.
		openAndCloseWall();
		// The VideoAd is built straight from a parsed response and never played.
		VideoAd video = new VideoAd(activity, null,
				VideoResponse.parse("{\"orid\":\"o1\",\"videos\":[{\"id\":\"7\",\"tr\":\"tr7\",\"url\":\"x?rid=v7\"}]}"), null);
		DownloadInfo info = new DownloadInfo();
		video.onDownloadFailed(info);
		video.onDownloadCancel(info);
		video.onDownloadRepeat(info);
		video.onInstallSuccess(info);
		video.onLoadSuccess(info);
		video.onLoadFailed(info);
		video.onCloseLandingPage(info);
		video.onLaFailed(info);
		// onActClick sends the act report and also shows the toast checked at the end.
		video.onActClick(info);
		for (String type : new String[] { "download_failed", "download_cancel", "download_repeat", "install_success",
				"load_success", "load_failed", "close_lp", "la_failed" }) {
			await(reported("/rp/event", type));
		}
		await(reported("/rp/action", "act"));
		assertEquals("App下载中", ShadowToast.getTextOfLatestToast());
	}
}
