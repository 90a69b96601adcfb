/*
 * Drives a running MZRun the way the native engine does, through static GameJniTools calls. Checks
 * what comes back to the engine by reading the System.out output, where each engine callback shows
 * up as an "engine: nativeX(args)" line. Each test gets a fresh MZRun with output captured.
 * Afterwards, output is restored and the billing answer and the offer-wall-on-fail flag are reset,
 * since both are static and would carry over into later tests. Work that the shell posts to the
 * main looper runs only when a test calls idle(), so assertions idle first.
 */
package com.sydetro.meizhirun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;

import com.sydetro.config.GameConfig;
import com.sydetro.jni.GameJniTools;
import com.sydetro.pay.MZPayManager;
import com.sydetro.tool.PhoneTool;
import com.sydetro.tool.WebDialog;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import mm.billing.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** The shell's jobs, driven the way the engine drives them: through GameJniTools on a running MZRun. */
@RunWith(RobolectricTestRunner.class)
public class MZRunTest {
	/**
	 * Collects all printed output. engineSaid returns it and empties it, so each check sees only
	 * what was said since the previous read.
	 */
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private PrintStream out;
	private MZRun run;

	@Before
	public void start() {
		out = System.out;
		// Autoflush makes each println land in the buffer immediately.
		System.setOut(new PrintStream(engine, true));
		// setup() takes the activity through create, start and resume before any engine call is
		// made.
		run = Robolectric.buildActivity(MZRun.class).setup().get();
	}

	@After
	public void restore() {
		System.setOut(out);
		BillingService.answerPaid(false);
		MZPayManager.getInstance().openOffersOnPayFail = false;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the posted work first, so callbacks it triggers are part of the text returned.
	 */
	private String idleSaid() {
		idle();
		return engineSaid();
	}

	private String engineSaid() {
		String said = engine.toString();
		engine.reset();
		return said;
	}

	@Test
	public void startSetsUpShellAndEngine() {
		assertSame(run, MZRun.getInstance());
		assertNotNull(run.getWxApi());
		GameJniTools.loginSDKSuc(1, "u1", "name");
		GameJniTools.loginFailSuc(1, 7, "bad");
		// Both callbacks must appear on consecutive lines, in call order.
		assertTrue(engineSaid().contains("engine: nativeLoginSDKSuc(1, u1, name)\nengine: nativeLoginFailSuc(1, 7, bad)"));
	}

	@Test
	public void systemDataAnswersEachType() {
		// The IMSI is the subscriber ID set here. No device ID is set, so the IMEI answer is
		// empty.
		shadowOf(run.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId("460001234567890");
		assertEquals("460001234567890", GameJniTools.getSystemData(GameJniTools.eSysDataType_IMSI));
		assertEquals("", GameJniTools.getSystemData(GameJniTools.eSysDataType_IMEI));
		assertTrue(GameJniTools.getSystemData(GameJniTools.eSysDataType_DEVICEINFO).startsWith("n=" + android.os.Build.MODEL + "|s="));
		assertEquals("101_4", GameJniTools.getSystemData(GameJniTools.eSysDataType_CHANNEL));
		assertEquals("1.3.0", GameJniTools.getSystemData(GameJniTools.eSysDataType_VER));
		// The version info combines the version and the channel.
		assertEquals("1.3.0(101_40630)", GameJniTools.getSystemData(GameJniTools.eSysDataType_VER_INFO));
		assertEquals("", GameJniTools.getSystemData(GameJniTools.eSysDataType_LOCATION));
		assertEquals("", GameJniTools.getSystemData(GameJniTools.eSysDataType_TestOpen));
		// With testMode on, TestOpen answers "testNet" instead of "".
		GameConfig.testMode = true;
		assertEquals("testNet", GameJniTools.getSystemData(GameJniTools.eSysDataType_TestOpen));
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Night means hours before 7 or after 19. For example, hour 6 gives "1", hour 19 gives "0"
		// and hour 20 gives "1".
		assertEquals(hour < 7 || hour > 19 ? "1" : "0", GameJniTools.getSystemData(GameJniTools.eSysDataType_IsNight));
		// A type with no case answers an empty string.
		assertEquals("", GameJniTools.getSystemData(10));
		assertTrue(GameJniTools.getIsNetOk());
		// Reports 2 with the mobile network set up by Robolectric. Clearing the TYPE_MOBILE info
		// makes it report 0.
		assertEquals(2, GameJniTools.getNetType());
		shadowOf(run.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(0, GameJniTools.getNetType()); // no mobile radio, Wi-Fi down
		assertTrue(GameJniTools.getSDCardDir().endsWith("/mzdmx/"));
	}

	private int count(String said, String call) {
		// The limit -1 keeps trailing empty pieces, so the count is pieces minus one. For example,
		// "aXbX" split on "X" gives ["a","b",""], which counts 2. Pattern.quote is needed because
		// call strings contain parentheses.
		return said.split(java.util.regex.Pattern.quote(call), -1).length - 1;
	}

	@Test
	public void smsPaymentsInARowReportEachSentResultOnce() {
		// Channel 6 pays by SMS. Its init answers true at once.
		assertTrue(GameJniTools.initPaySDK(6, "", "", 0));
		assertTrue(engineSaid().contains("engine: nativeCallGamePayInit(6, true, 0)"));
		assertTrue(GameJniTools.toPayCallSDK(2, 6, "buy me", "order6", "10658", "gold", 1, "g1"));
		idle();
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10658", sms.getDestinationAddress());
		assertEquals("buy me", sms.getText());
		// Replays the SMS sent report as an ordered broadcast carrying the result code, so the
		// receiver can read RESULT_OK through getResultCode.
		run.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		assertEquals(1, count(idleSaid(), "nativeCallGamePayBilling(6, 2, order6, true, 0)"));
		GameJniTools.toPayCallSDK(5, 6, "buy more", "order7", "10658", "gold", 1, "g1");
		idle();
		sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		run.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		String said = idleSaid();
		// A generic failure code is reported as (false, 1).
		assertEquals(1, count(said, "nativeCallGamePayBilling(6, 5, order7, false, 1)"));
		// Only one billing line in total for the second order, so the first order is not reported
		// again.
		assertEquals(1, count(said, "nativeCallGamePayBilling"));
	}

	@Test
	public void sdkPaymentGoesThroughBillingAndAnswersUnpaid() {
		// Type 3 is refused. Type 1 is accepted and selects the MM channel.
		assertFalse(GameJniTools.initPaySDK(3, "a", "k", 0));
		assertTrue(GameJniTools.initPaySDK(1, "agent", "key", 0));
		idle();
		assertTrue(engineSaid().contains("engine: nativeCallGamePayInit(1, true, 0)"));
		assertEquals(MZPayManager.CHANNEL_MM, GameJniTools.getNowPayType());
		assertTrue(GameJniTools.openSDKPage());
		assertTrue(GameJniTools.toPayCallSDK(3, 1, "30000", "order1", "", "gold", 1, "g1"));
		idle();
		// By default BillingService answers unpaid, which reaches the engine as (false, 1).
		assertTrue(engineSaid().contains("engine: nativeCallGamePayBilling(1, 3, order1, false, 1)"));
		// After answerPaid(true), the next order is reported as (true, 0).
		BillingService.answerPaid(true);
		GameJniTools.toPayCallSDK(3, 1, "30000", "order2", "", "gold", 1, "g1");
		idle();
		assertTrue(engineSaid().contains("engine: nativeCallGamePayBilling(1, 3, order2, true, 0)"));
		// Cancel names the last order placed, order2.
		GameJniTools.CallGameCancelBilling();
		assertTrue(engineSaid().contains("engine: nativeCallGameCancelBilling(order2)"));
	}

	@Test
	public void openUrlInBrowserOrInAppDialog() {
		// Flag 1 opens the URL outside the app with ACTION_VIEW. Flag 0 shows it in a WebDialog.
		GameJniTools.toOpenUrl("http://127.0.0.1/page", 1);
		idle();
		Intent view = shadowOf(run).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page", view.getDataString());
		GameJniTools.toOpenUrl("http://127.0.0.1/inapp", 0);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void shareByEachType() throws Exception {
		// Type 1 shares a web page. The text after "||" becomes the page URL, the whole string
		// becomes the description, and the request goes to a chat session with a thumbnail.
		GameJniTools.toShare(1, "come play||http://127.0.0.1/down", "");
		File image = new File(run.getCacheDir(), "shot.png");
		try (FileOutputStream png = new FileOutputStream(image)) {
			Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// Type 4 shares the image file by path to the timeline. Types 2 and 3 start activities,
		// checked below.
		GameJniTools.toShare(4, image.getPath(), "");
		GameJniTools.toShare(2, "sms text", "");
		GameJniTools.toShare(3, "plain text", "");
		idle();
		SendMessageToWX.Req web = run.getWxApi().sent.get(0);
		assertEquals("http://127.0.0.1/down", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
		assertEquals("come play||http://127.0.0.1/down", web.message.description);
		assertEquals(SendMessageToWX.Req.WXSceneSession, web.scene);
		assertTrue(web.message.thumbData.length > 0);
		SendMessageToWX.Req img = run.getWxApi().sent.get(1);
		assertEquals(image.getPath(), ((WXImageObject) img.message.mediaObject).imagePath);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, img.scene);
		Intent chooser = shadowOf(run).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("plain text", text.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = shadowOf(run).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms text", sms.getStringExtra("sms_body"));
	}

	@Test
	public void systemEventsFromEngine() {
		// SetUserID answers "" and stores the value in MZRun.channel.
		assertEquals("", GameJniTools.toSystemEvent(GameJniTools.eSysDataType_To_SetUserID, "user42"));
		assertEquals("user42", MZRun.channel);
		GameJniTools.toSystemEvent(GameJniTools.eSysDataType_To_SetPayFailOpenjfq, "");
		assertTrue(MZPayManager.getInstance().openOffersOnPayFail);
		GameJniTools.toSystemEvent(GameJniTools.eSysDataType_To_Jifenqiang_Open, "");
		GameJniTools.toSystemEvent(GameJniTools.eSysDataType_To_Jifenqiang_Wanpu, "");
		// Opening the offer wall, then choosing Wanpu, leaves an AlertDialog showing.
		Dialog wall = ShadowDialog.getLatestDialog();
		assertTrue(wall instanceof AlertDialog && wall.isShowing());
	}

	@Test
	public void settingsAndVibrateFromEngine() {
		// A base URL that is not http is rejected and the default stays. The http URL below
		// replaces it.
		GameJniTools.setServerBaseUrl("ftp://127.0.0.1/");
		assertEquals("http://gameserver.example:80/", GameConfig.serverBaseUrl);
		GameJniTools.setServerBaseUrl("http://127.0.0.1:8080/");
		assertEquals("http://127.0.0.1:8080/", GameConfig.serverBaseUrl);
		GameJniTools.setNowShowScreen(3);
		assertEquals(3, GameConfig.nowShowScreen);
		GameJniTools.vibrateShake();
		assertTrue(shadowOf(run.getSystemService(Vibrator.class)).isVibrating());
	}

	/**
	 * The debug file is read during PhoneTool.init. "testNet=true" turns testMode on, but
	 * "openLog=yes" leaves logging off, because only the exact value true counts. Deleting the
	 * file and calling init again turns testMode off.
	 */
	@Test
	public void debugFileTurnsOnOnlyExactTrueFlags() throws Exception {
		assertFalse(GameConfig.logEnabled);
		File debug = new File(PhoneTool.getCacheDirectory(), "luyoudebug.txt");
		try (FileOutputStream f = new FileOutputStream(debug)) {
			f.write("testNet=true\nopenLog=yes\n".getBytes());
		}
		PhoneTool.getInstance().init(run);
		assertTrue(GameConfig.testMode);
		assertFalse(GameConfig.logEnabled);
		assertTrue(debug.delete());
		PhoneTool.getInstance().init(run);
		assertFalse(GameConfig.testMode);
	}

	@Test
	public void channelComesFromMmiapXml() {
		// The channel is read from the mmiap XML bundled with the app.
		assertEquals("0000000000", PhoneTool.getChannel(run));
	}

	// The rules the payment and settings jobs rest on.

	@Test
	public void pendingOrderIsReplayedOnceByPayInit() {
		// Placing an order keeps it as pending and sets ready.
		GameJniTools.toPayCallSDK(1, 1, "30000", "orderA", "", "gold", 1, "g1");
		assertTrue(MZPayManager.ready);
		// Before the SDK answers, init replays the stored order once and clears ready.
		GameJniTools.CallGamePayInit(true, 0);
		assertFalse(MZPayManager.ready);
		String said = idleSaid();
		// Two identical billing lines: one answers the order itself and one comes from the replay.
		assertEquals(2, count(said, "nativeCallGamePayBilling(1, 1, orderA, false, 1)"));
		// The replay set ready again, and the billing answer cleared it: a later init replays nothing.
		GameJniTools.CallGamePayInit(true, 0);
		assertFalse(idleSaid().contains("nativeCallGamePayBilling"));
	}

	@Test
	public void cancelledOrInvalidOrderIsNotReplayed() {
		// Channel 9 is refused, and no order is kept for replay.
		assertFalse(GameJniTools.toPayCallSDK(1, 9, "x", "orderX", "", "", 1, ""));
		assertFalse(MZPayManager.ready);
		GameJniTools.toPayCallSDK(1, 1, "30000", "orderB", "", "gold", 1, "g1");
		GameJniTools.CallGameCancelBilling();
		GameJniTools.CallGamePayInit(true, 0);
		String said = idleSaid();
		assertTrue(said.contains("nativeCallGameCancelBilling(orderB)"));
		// One billing line only: after a cancel, init has nothing to replay.
		assertEquals(1, count(said, "nativeCallGamePayBilling"));
	}

	@Test
	public void smsResultWithStaleOrMissingTokenIsIgnored() {
		GameJniTools.toPayCallSDK(1, 6, "first", "o1", "10658", "", 1, "");
		idleSaid();
		// Copies the first order's sent intent so it can be sent again after a second order
		// replaces it.
		Intent first = new Intent(shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent());
		GameJniTools.toPayCallSDK(1, 6, "second", "o2", "10658", "", 1, "");
		idleSaid();
		run.sendBroadcast(first);
		run.sendBroadcast(new Intent("SENT_SMS_ACTION"));
		// Neither the stale first intent nor a bare intent with no extras produces a billing
		// answer.
		assertFalse(idleSaid().contains("nativeCallGamePayBilling"));
	}

	@Test
	public void parseIdPositionsZeroAllOrSetOnePair() {
		// Indexes 1 to 3 set one pair each, index 4 changes none of the three pairs, and index 0
		// zeroes all of them.
		GameJniTools.setParseIDPos(1, 4, 5);
		GameJniTools.setParseIDPos(3, 8, 9);
		GameJniTools.setParseIDPos(4, 1, 1);
		assertArrayEquals(new int[] { 4, 5 }, GameConfig.parseIdPos1);
		assertArrayEquals(new int[] { 0, 0 }, GameConfig.parseIdPos2);
		assertArrayEquals(new int[] { 8, 9 }, GameConfig.parseIdPos3);
		GameJniTools.setParseIDPos(0, 7, 7);
		assertArrayEquals(new int[] { 0, 0 }, GameConfig.parseIdPos1);
		assertArrayEquals(new int[] { 0, 0 }, GameConfig.parseIdPos3);
	}
}
