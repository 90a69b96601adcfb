package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.sydetro.meizhirun.MZRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushstub.PushStandIn;
import unnamed.AppInfo;
import unnamed.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class PushInitTest {
	/**
	 * Keeps only the latest onInit. State starts at 1 so a waiting test can tell "no answer yet"
	 * apart from 0 and -1. The fields are volatile so that a write from the callback's thread is
	 * seen by the await condition.
	 */
	static final class Recorder extends AoiCallback {
		volatile String token;
		volatile int state = 1;

		@Override public void onInit(int state, String token) { this.state = state; this.token = token; }
		@Override public void onPostData(int result, byte[] data) {}
		@Override public void onNotifyData(int result, byte[] data) {}
		@Override public void onUnregister(int result) {}
		@Override public void setContext(Context context) {}
	}

	@Test
	public void initRunsDnsPasskeyGatewayAndAnswersAgainFromStoredToken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushHost.start();
		String appId = PushHelper.getAppId(app);
		Recorder first = new Recorder();
		new AoiSDK().init(app, appId, first);
		assertTrue("token from REGRSP", PushHost.await(() -> first.token != null));
		assertEquals(0, first.state);
		AppInfo stored = PushHelper.getAppStore(app).getAppInfo(appId);
		assertEquals(first.token, stored.getToken());
		// The exchange stores these settings: a heartbeat time of 60 and some passkey.
		assertEquals(60, AoiPushSetting.readHeartBeatTime(app));
		assertNotNull(AoiPushSetting.readAoiGwPasskey(app));
		assertEquals(1, PushStandIn.count("QAOG"));
		assertEquals(1, PushStandIn.count("PASS"));
		assertEquals(1, PushStandIn.count("REG"));

		// the app's own start: MZRun starts BindAoeService, whose init is answered from the stored token
		Robolectric.buildActivity(MZRun.class).setup();
		// True only if BindAoeService was among the services the activity asked to start.
		assertTrue(PushHost.runStartedServices());
		Recorder second = new Recorder();
		new AoiSDK().init(app, appId, second);
		assertTrue(PushHost.await(() -> second.token != null));
		assertEquals(first.token, second.token);
		// The REG count is still 1, so the second token came from the store and not from a new
		// registration.
		assertEquals(1, PushStandIn.count("REG"));
	}
}
