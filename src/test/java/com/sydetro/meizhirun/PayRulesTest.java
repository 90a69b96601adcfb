package com.sydetro.meizhirun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.sydetro.config.GameConfig;
import com.sydetro.jni.GameJniTools;
import com.sydetro.pay.MZPayManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the payment and settings jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private PrintStream out;
	private MZRun run;

	@Before
	public void start() {
		out = System.out;
		System.setOut(new PrintStream(engine, true));
		run = Robolectric.buildActivity(MZRun.class).setup().get();
	}

	@After
	public void restore() {
		System.setOut(out);
	}

	private String engineSaid() {
		shadowOf(Looper.getMainLooper()).idle();
		String said = engine.toString();
		engine.reset();
		return said;
	}

	@Test
	public void pendingOrderIsReplayedOnceByPayInit() {
		GameJniTools.toPayCallSDK(1, 1, "30000", "orderA", "", "gold", 1, "g1");
		assertTrue(MZPayManager.ready);
		// Before the SDK answers, init replays the stored order once and clears ready.
		GameJniTools.CallGamePayInit(true, 0);
		assertFalse(MZPayManager.ready);
		String said = engineSaid();
		assertEquals(2, said.split("nativeCallGamePayBilling\\(1, 1, orderA, false, 1\\)", -1).length - 1);
		// The replay set ready again, and the billing answer cleared it: a later init replays nothing.
		GameJniTools.CallGamePayInit(true, 0);
		assertFalse(engineSaid().contains("nativeCallGamePayBilling"));
	}

	@Test
	public void cancelledOrInvalidOrderIsNotReplayed() {
		assertFalse(GameJniTools.toPayCallSDK(1, 9, "x", "orderX", "", "", 1, ""));
		assertFalse(MZPayManager.ready);
		GameJniTools.toPayCallSDK(1, 1, "30000", "orderB", "", "gold", 1, "g1");
		GameJniTools.CallGameCancelBilling();
		GameJniTools.CallGamePayInit(true, 0);
		String said = engineSaid();
		assertTrue(said.contains("nativeCallGameCancelBilling(orderB)"));
		assertEquals(1, said.split("nativeCallGamePayBilling", -1).length - 1);
	}

	@Test
	public void smsResultWithStaleOrMissingTokenIsIgnored() {
		GameJniTools.toPayCallSDK(1, 6, "first", "o1", "10658", "", 1, "");
		engineSaid();
		Intent first = new Intent(shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent());
		GameJniTools.toPayCallSDK(1, 6, "second", "o2", "10658", "", 1, "");
		engineSaid();
		run.sendBroadcast(first);
		run.sendBroadcast(new Intent("SENT_SMS_ACTION"));
		assertFalse(engineSaid().contains("nativeCallGamePayBilling"));
	}

	@Test
	public void parseIdPositionsZeroAllOrSetOnePair() {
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
