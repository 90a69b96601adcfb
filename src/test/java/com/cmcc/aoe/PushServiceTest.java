package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushstub.PushStandIn;
import unnamed.AppServices;
import unnamed.PushDataStore;
import unnamed.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	@Test
	public void reportsHeartbeatPackageEventsRebindAndDestroy() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String appId = PushHelper.getAppId(app);
		ServiceController<AoeService> aoe = PushHost.start();
		PushHost.Calls calls = new PushHost.Calls();
		// the SDK's clock is at 15 o'clock
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - System.currentTimeMillis() / 3600000 % 24) % 24));
		AoiSDK sdk = new AoiSDK();
		TimeZone.setDefault(zone);
		sdk.init(app, appId, calls);
		assertTrue(PushHost.await(() -> calls.all.size() == 1));
		String init = calls.all.get(0);

		// data reports: launch, exit, data cost and report go to BusinessReceiver, out as LOG, answered by LOGRSP
		sdk.dataReport(AoiSDK.APPTYPE_LAUNCH, null);
		sdk.dataReport(AoiSDK.APPTYPE_EXIT, null);
		sdk.dataReport(AoiSDK.APPTYPE_DATA_COST, "1024");
		sdk.reportData(app);
		assertTrue(PushHost.await(() -> PushStandIn.count("LOG") == 4 && AppServices.waitingQueue.peek() == null));
		Intent launch = shadowOf(app).getBroadcastIntents().stream().filter(i -> "06".equals(i.getStringExtra("key"))).findFirst().get();
		assertEquals("15", launch.getStringExtra("value").substring(8, 10));

		// the heartbeat alarm reaches WakeUpSysReceiver: ACT goes out, its ACTRSP cancels the answer timeout
		PushHost.alarm("com.synolor.aoe.prod.wakeupsys").send();
		assertTrue(PushHost.await(() -> PushStandIn.count("ACT") == 1 && PushHost.alarm("com.synolor.aoe.prod.wakeupsys.timeout") == null));

		// package events: an added app gets its own REG and token; any other flag withdraws the app (onUnregister) and
		// forgets its token, so adding it again registers it again; each round ends once its REG has left both queues
		for (String flag : new String[] { "packageAdd", "packageRemove", "packageAdd" }) {
			aoe.withIntent(new Intent().putExtra("flag", flag).putExtra("appId", "OTHERAPP0001").putExtra("packageName", "com.other")).startCommand(0, 1);
			assertTrue(PushHost.await(() -> PushHelper.getAppStore(app).getAppInfo("OTHERAPP0001") != null
					&& (PushHelper.getAppStore(app).getAppInfo("OTHERAPP0001").getToken() != null) == flag.equals("packageAdd")
					&& !AppServices.sendQueue.hasApp("OTHERAPP0001") && !AppServices.waitingQueue.hasApp("OTHERAPP0001")));
		}
		assertEquals(2, PushStandIn.count("REG +OTHERAPP0001"));
		assertEquals(1, PushStandIn.count("REG -OTHERAPP0001"));
		aoe.withIntent(new Intent().putExtra("flag", "packageRemove").putExtra("appId", appId).putExtra("packageName", app.getPackageName())).startCommand(0, 2);
		assertTrue(PushHost.await(() -> calls.has("unregister 200")));
		assertEquals(5, PushStandIn.count("REG"));

		// the push service restarted: the SDK rebinds (withdrawn, the app registers again) and RebindReceiver starts BindAoeService
		Intent restarted = new Intent("com.cmcc.aoe.service.ServiceRestartDone").putExtra("rebind_aoe_version",
				PushDataStore.getInstance(app).findByKey(appId));
		app.sendBroadcast(restarted);
		assertTrue(PushHost.await(() -> calls.all.size() == 3));
		assertEquals(init, calls.all.get(2));
		assertEquals(1, PushStandIn.count("REG +" + appId));
		assertTrue(PushHost.runStartedServices());

		// destroy: the SDK stops listening and unbinds
		sdk.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(AoiSDK.getServiceMessenger(sdk));
		app.sendBroadcast(restarted);
		PushHost.await(() -> true);
		assertEquals(3, calls.all.size());
	}
}
