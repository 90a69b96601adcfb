/*
 * Robolectric tests of the offer wall opened as the engine opens it: GameJniTools system events on
 * a running MZRun activity, with a local AdServer that records each request as a map carrying its
 * path under "_path". Tests check the requests and reports the server received, the dialog's
 * AdContainer, the URL it loaded and the JavaScript it ran. The server and its two offers start
 * once for the class. Tests that change AdServer's static switches restore them, and counts taken
 * before a wait keep earlier tests' requests from satisfying it.
 */
package cn.domob.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.sydetro.jni.GameJniTools;
import com.sydetro.meizhirun.MZRun;
import com.sydetro.pay.MZPayManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import adserver.AdServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.domob.resource.cache.ResourceCache;

/** The offer wall's jobs, opened the way the engine opens it: GameJniTools on a running MZRun, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	private static String base;
	private MZRun run;

	@BeforeClass
	public static void startServer() throws Exception {
		// Base URL shared by every test in the class.
		base = AdServer.start();
		AdServer.addOffer("101", "任务一", "10", "tr101");
		AdServer.addOffer("102", "任务二", "20", "tr102");
	}

	@Before
	public void start() {
		// AdController points at the server before each test builds a fresh activity through its
		// full lifecycle.
		AdController.setServerUrl(base);
		run = Robolectric.buildActivity(MZRun.class).setup().get();
	}

	/**
	 * Polls up to 400 times, idling the main looper and sleeping 25 ms each time (about 10 s in
	 * all), then fails with "timed out" if the condition still fails.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * Requests recorded at path; with a key, only those whose key equals value, so value must be
	 * non-null whenever key is.
	 */
	static List<Map<String, String>> received(String path, String key, String value) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : AdServer.received()) {
			if (m.get("_path").equals(path) && (key == null || value.equals(m.get(key)))) {
				found.add(m);
			}
		}
		return found;
	}

	/** Opens the wall from the engine's event and waits for the offer list to reach the page. */
	private AdContainer openWall(int event) throws Exception {
		// Reset so getLatestDialog can't return a dialog from an earlier open.
		ShadowDialog.reset();
		GameJniTools.toSystemEvent(event, "");
		AdContainer wall = shownWall();
		// Ready means the wall has its data and has loaded a page.
		await(() -> wall.dataReady && shadowOf(wall).getLastLoadedUrl() != null);
		return wall;
	}

	/** Waits for the wall's dialog and gives the AdContainer in it. */
	private static AdContainer shownWall() throws Exception {
		await(() -> ShadowDialog.getLatestDialog() != null);
		// The wall is the first child of the dialog's content view.
		return (AdContainer) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void finishPage(AdContainer wall) {
		// Fires onPageFinished for the URL last loaded, the point where offers are handed to the
		// page.
		shadowOf(wall).getWebViewClient().onPageFinished(wall, shadowOf(wall).getLastLoadedUrl());
	}

	@Test
	public void event54OpensTheWallWithConfigDialogAndOffers() throws Exception {
		// Event 50 with "u42" supplies the user id the list request must carry.
		GameJniTools.toSystemEvent(50, "u42");
		AdContainer wall = openWall(54);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// rt 9 is the config request and rt 1 the offer list; the latest list request is the one
		// checked.
		List<Map<String, String>> config = received("/", "rt", "9");
		List<Map<String, String>> list = received("/", "rt", "1");
		assertFalse(config.isEmpty());
		assertEquals("u42", list.get(list.size() - 1).get("userid"));
		assertEquals("dm_meizhirun", list.get(list.size() - 1).get("ipb"));
		assertEquals("积分墙()", wall.labelView.getText().toString());
		// the page is the config's resource; once it finishes, the offers are handed to it
		String page = shadowOf(wall).getLastLoadedUrl();
		// Either the remote page or its cached file copy.
		assertTrue(page, page.equals(base + "/wall.html") || page.matches("file://.*/domob/wall"));
		finishPage(wall);
		String js = shadowOf(wall).getLastEvaluatedJavascript();
		// Both offers added in startServer, found by tracking id and by name, are in the
		// showOffers call.
		assertTrue(js, js.startsWith("showOffers({") && js.contains("\"tr101\"") && js.contains("任务二"));
	}

	@Test
	public void withTheServerDownTheErrorPageShowsAndTheListenerHears() throws Exception {
		// Binding port 0 and closing gives a loopback port with nothing listening, so requests
		// fail fast.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		AdController.setServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
		AdContainer wall = openWall(55);
		assertEquals(AdContainer.ERROR_PAGE, shadowOf(wall).getLastLoadedUrl());
		finishPage(wall);
		// The error page gets no showOffers call.
		assertEquals(null, shadowOf(wall).getLastEvaluatedJavascript());
		// a host app that set no offer listener gets the error page too
		ShadowDialog.reset();
		// Built directly rather than through an engine event, with no offer listener set.
		new AdController(run, MZRun.DOMOB_PUBLISHER_ID, "").showOfferWall();
		AdContainer bare = shownWall();
		await(() -> bare.dataReady && AdContainer.ERROR_PAGE.equals(shadowOf(bare).getLastLoadedUrl()));
	}

	@Test
	public void aFailedPaymentOpensTheWallOnlyWhenEvent51WasSet() throws Exception {
		ShadowDialog.reset();
		// A 401 billing failure before event 51 must open nothing; the sleep and idle give a
		// dialog time to appear.
		MZPayManager.getInstance().onBillingFinish(401, "o1");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowDialog.getLatestDialog());
		// After event 51, the same failure opens the wall.
		GameJniTools.toSystemEvent(51, "");
		MZPayManager.getInstance().onBillingFinish(401, "o2");
		await(() -> ShadowDialog.getLatestDialog() != null);
	}

	@Test
	public void theWallsLinksGoThroughUrlClickHandler() throws Exception {
		AdContainer wall = openWall(54);
		WebViewClient client = shadowOf(wall).getWebViewClient();
		// true means the client takes the URL itself, then loads it in the same wall.
		assertTrue(client.shouldOverrideUrlLoading(wall, "http://127.0.0.1:1/detail"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:1/detail", shadowOf(wall).getLastLoadedUrl());
		// A load error swaps the page for about:blank.
		client.onReceivedError(wall, -2, "down", "http://127.0.0.1:1/detail");
		assertEquals("about:blank", shadowOf(wall).getLastLoadedUrl());
		// a page that finishes before the data is ready shows the error page
		wall.dataReady = false;
		finishPage(wall);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AdContainer.ERROR_PAGE, shadowOf(wall).getLastLoadedUrl());
	}

	@Test
	public void reportsReachTheServerSignedWithReportSendersFields() throws Exception {
		AdContainer wall = openWall(54);
		WebViewClient client = shadowOf(wall).getWebViewClient();
		client.shouldOverrideUrlLoading(wall, "domob://imp?type=1&id=101&tr=tr101");
		client.shouldOverrideUrlLoading(wall, "domob://click?type=1&id=102&tr=tr102");
		client.shouldOverrideUrlLoading(wall, "domob://download?type=1&id=103&tr=tr103");
		client.shouldOverrideUrlLoading(wall, "domob://batch?type=1&ids=101,102&trs=tr101,tr102");
		// Waits for exactly one of each, matched by id, or by the ids list for the batch.
		await(() -> received("/rp/imp", "id", "101").size() == 1 && received("/rp/clk", "id", "102").size() == 1
				&& received("/rp/dl", "id", "103").size() == 1 && received("/rp/clk", "ids", "101,102").size() == 1);
		for (String[] r : new String[][] { { "/rp/imp", "101", "tr101" }, { "/rp/clk", "102", "tr102" },
				{ "/rp/dl", "103", "tr103" } }) {
			Map<String, String> report = received(r[0], "id", r[1]).get(0);
			assertEquals(r[2], report.get("tr"));
			// vcode is "01" followed by 32 uppercase hex characters.
			assertTrue(report.get("vcode").matches("01[0-9A-F]{32}"));
			assertTrue(report.get("rnd").matches("\\d+"));
			// Only presence is checked for these device and time fields.
			for (String key : new String[] { "ts", "ua", "idv", "odin1" }) {
				assertNotNull(key, report.get(key));
			}
			assertEquals("dm_meizhirun", report.get("ipb"));
			assertEquals("20140120-android-20131108", report.get("v"));
			assertEquals("010101", report.get("sv"));
			assertEquals("0", report.get("entr_type"));
			assertEquals("1", report.get("type"));
		}
		Map<String, String> batch = received("/rp/clk", "ids", "101,102").get(0);
		assertEquals("tr101,tr102", batch.get("trs"));
		// The batch report carries the joined tracking ids and no vcode.
		assertFalse(batch.containsKey("vcode"));
	}

	@Test
	public void theAppealFormIsRequestType4AndItsAnswerShowsTheToast() throws Exception {
		AdContainer wall = openWall(54);
		// The form fields arrive percent-encoded; the rt 4 request must carry them decoded, plus
		// an orid.
		shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall,
				"domob://submit?name=%E5%BC%A0%E4%B8%89&id=u42&email=a%40b.cn");
		await(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> appeal = received("/", "rt", "4").get(0);
		assertEquals("张三", appeal.get("name"));
		assertEquals("u42", appeal.get("id"));
		assertEquals("a@b.cn", appeal.get("email"));
		assertNotNull(appeal.get("orid"));
	}

	@Test
	public void theConfigsResourceIsCachedAndItsDownloadReported() throws Exception {
		openWall(54);
		String page = base + "/wall.html";
		// Caching is asynchronous, so the test waits until the local URL becomes a file URL.
		await(() -> ResourceCache.getLocalUrl(run, page).startsWith("file://"));
		String file = ResourceCache.getLocalUrl(run, page).substring("file://".length());
		// The cached file holds exactly the page the server serves.
		assertEquals(AdServer.WALL_PAGE, new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
		await(() -> received("/rp/rp", "type", "res_download_success").size() > 0);
		// The download-start report names the page URL as its id.
		assertEquals(page, received("/rp/rp", "type", "res_download_start").get(0).get("id"));
	}

	@Test
	public void theCachedPageIsLoadedWhileItIsRefreshedAndAfterTheRefreshFailed() throws Exception {
		String page = base + "/wall.html";
		// holdWall and wallStatus are static server switches, reset in finally so later tests see
		// the defaults.
		AdServer.holdWall = true;
		try {
			// The first open loads the remote page URL.
			assertEquals(page, shadowOf(openWall(54)).getLastLoadedUrl());
			// Counts taken now, so each wait below needs a new report from this test.
			int done = received("/rp/rp", "type", "res_download_success").size();
			int failed = received("/rp/rp", "type", "res_download_failed").size();
			AdServer.holdWall = false;
			await(() -> received("/rp/rp", "type", "res_download_success").size() > done);
			AdServer.holdWall = true;
			String cached = ResourceCache.getLocalUrl(run, page);
			assertTrue(cached, cached.startsWith("file://"));
			// Once cached, an open loads the file URL even while a refresh is held.
			assertEquals(cached, shadowOf(openWall(54)).getLastLoadedUrl());
			// A 404 for the page makes the refresh fail; an open after that failure still uses the
			// cached file.
			AdServer.wallStatus = 404;
			AdServer.holdWall = false;
			await(() -> received("/rp/rp", "type", "res_download_failed").size() > failed);
			assertEquals(cached, shadowOf(openWall(54)).getLastLoadedUrl());
		} finally {
			AdServer.holdWall = false;
			AdServer.wallStatus = 200;
		}
	}

	@Test
	public void requestType2GivesOneOfferParsed() throws Exception {
		// Slot 0 gets a response, slot 1 an error.
		final Object[] got = new Object[2];
		ItemResponseCallback callback = new ItemResponseCallback() {
			public void onResponse(ItemResponse response) {
				got[0] = response;
			}

			public void onError(OErrorInfo error) {
				got[1] = error;
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orid", "7");
		// 102 is one of the offers added in startServer; 999 is not, and its error text carries
		// "404:no offer".
		params.put("id", "102");
		new OfferWallRequester(run).requestType2(callback, params);
		await(() -> got[0] != null);
		assertEquals("102", ((ItemResponse) got[0]).getItem().getId());
		assertEquals("任务二", ((ItemResponse) got[0]).getItem().getName());
		params.put("id", "999");
		new OfferWallRequester(run).requestType2(callback, params);
		await(() -> got[1] != null);
		assertTrue(got[1].toString().contains("404:no offer"));
	}

	@Test
	public void aLocationFixAndACellLocationFeedTheCoord() throws Exception {
		TelephonyManager phone = run.getSystemService(TelephonyManager.class);
		// Operator "46001" with a GSM cell at LAC 4100 and CID 3301 gives the coordinate text
		// "460,1,4100,3301".
		shadowOf(phone).setNetworkOperator("46001");
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4100, 3301);
		shadowOf(phone).setCellLocation(cell);
		// The cell task runs directly on the test thread.
		new CellLocationTask(LocationHelper.getInstance(), run).run();
		assertEquals("460,1,4100,3301", DeviceInfo.getCoordinates(run));
		LocationManager manager = run.getSystemService(LocationManager.class);
		Location fix = new Location("network");
		fix.setLatitude(31.5);
		fix.setLongitude(121.25);
		fix.setTime(1400000000000L);
		LocationUpdateListener listener = new LocationUpdateListener(LocationHelper.getInstance(), manager);
		// A network fix at 31.5, 121.25: even after the cell task runs again, the list request
		// carries the fix as latitude,longitude with its time in milliseconds.
		listener.onLocationChanged(fix);
		new CellLocationTask(LocationHelper.getInstance(), run).run();
		openWall(54);
		List<Map<String, String>> list = received("/", "rt", "1");
		assertEquals("31.5,121.25", list.get(list.size() - 1).get("d[coord]"));
		assertEquals("1400000000000", list.get(list.size() - 1).get("d[coord_timestamp]"));
	}
}
