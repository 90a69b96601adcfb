package com.sydetro.meizhirun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcc.aoe.PushHost;
import com.sydetro.jni.GameJniTools;

import adserver.AdServer;
import cn.domob.data.AdController;
import unnamed.PushHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would (README: mvn -B -q test -Dtest=AppLauncher),
 * then plays the engine's part for a moment and prints what came back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launch() throws Exception {
		// the push and ad servers' stand-ins on 127.0.0.1, and the settings that point the SDKs at them
		PushHost.start();
		AdController.setServerUrl(AdServer.start());
		AdServer.addOffer("101", "任务一", "10", "tr101");
		MZRun run = Robolectric.buildActivity(MZRun.class).setup().get();
		idle();
		System.out.println("LAUNCHER: started " + run.getComponentName().flattenToShortString());
		PushHost.runStartedServices();
		String appId = PushHelper.getAppId(run);
		PushHost.await(() -> PushHelper.getAppStore(run).getAppInfo(appId) != null
				&& PushHelper.getAppStore(run).getAppInfo(appId).getToken() != null);
		System.out.println("LAUNCHER: push token for " + appId + " = " + PushHelper.getAppStore(run).getAppInfo(appId).getToken());
		for (int type = 1; type <= 9; type++)
			System.out.println("LAUNCHER: getSystemData(" + type + ") = \"" + GameJniTools.getSystemData(type) + "\"");
		System.out.println("LAUNCHER: initPaySDK(1) = " + GameJniTools.initPaySDK(1, "agent", "key", 0));
		idle();
		System.out.println("LAUNCHER: toPayCallSDK(1) = "
				+ GameJniTools.toPayCallSDK(1, 1, "30000", "order-1", "", "gold", 1, "g1"));
		idle();
		System.out.println("LAUNCHER: toShare(1) = " + GameJniTools.toShare(1, "come play||http://127.0.0.1/", ""));
		idle();
		System.out.println("LAUNCHER: WeChat got " + run.getWxApi().sent.size() + " share request(s)");
		GameJniTools.toSystemEvent(GameJniTools.eSysDataType_To_Jifenqiang_Domob, "");
		PushHost.await(() -> AdServer.received().size() >= 2);
		idle();
		for (java.util.Map<String, String> request : AdServer.received())
			System.out.println("LAUNCHER: the offer wall sent the ad server " + request.get("_path") + " rt=" + request.get("rt"));
	}
}
