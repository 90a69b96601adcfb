package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pushstub.PushStandIn;
import unnamed.AoiGwConnection;
import unnamed.AppServices;
import unnamed.BusinessType;
import unnamed.ConnectionState;
import unnamed.PendingMessage;
import unnamed.PushHelper;
import unnamed.UpMsgSender;

@RunWith(RobolectricTestRunner.class)
public class PushNetworkTest {
	private static boolean open() {
		return AppServices.instance.getState().getBusiness() == BusinessType.AOI_GW_DATA_CONNECTION_OPEN;
	}

	@Test
	public void connectivityChangePausesAndReconnects_watchdogRestartsSenderAndService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushHost.start();
		PushHost.Calls calls = new PushHost.Calls();
		AoiSDK sdk = new AoiSDK();
		sdk.init(app, PushHelper.getAppId(app), calls);
		// the REGRSP opens the connection before its reader arms the heartbeat
		assertTrue(PushHost.await(() -> calls.all.size() == 1 && open() && PushHost.alarm("com.synolor.aoe.prod.wakeupsys") != null));

		// network lost: heartbeat cancelled, connection dropped; the drop, seen with no SIM, is retried offline until
		// the no-card sleep alarm is armed (NETWORK_NOT_AVAILABLE may come before or after those retries)
		PushHost.network(false);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertTrue(PushHost.await(() -> PushHost.alarm("com.synolor.aoe.nocard.sleep") != null));
		assertNull(PushHost.alarm("com.synolor.aoe.prod.wakeupsys"));
		assertEquals(ConnectionState.EDisconnected, ReflectionHelpers.getField(AoiGwConnection.instance, "state"));
		assertFalse(open());

		// network back: the gateway is connected and registered again
		PushHost.network(true);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertTrue(PushHost.await(() -> PushStandIn.count("REG") == 2 && open()));

		// the sender dies of an uncaught exception: the watchdog has AoeService start a new one
		AppServices.sendQueue.add(new PendingMessage());
		assertTrue(PushHost.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof UpMsgSender)));
		AppServices.sendQueue.removeFirst();
		sdk.postData("after".getBytes());
		assertTrue(PushHost.await(() -> calls.has("post 0 after")));

		// no state listener left: the watchdog has AoeService reset and connect again
		synchronized (AppServices.instance.listeners) {
			AppServices.instance.listeners.clear();
		}
		assertTrue(PushHost.await(() -> PushStandIn.count("REG") == 3 && open()));
		assertEquals(1, AppServices.instance.getActiveCount());
	}
}
