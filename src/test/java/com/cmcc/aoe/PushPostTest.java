package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cmcc.aoe.ds.AoiPushSetting;

import com.cmcc.aoe.sdk.AoiSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushstub.PushStandIn;
import unnamed.AppServices;
import unnamed.PendingMessage;
import unnamed.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class PushPostTest {
	@Test
	public void postGoesOutAndPostRspAnswers_elseNoNetworkFullQueueOrNoGateway() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushHost.start();
		PushHost.Calls calls = new PushHost.Calls();
		AoiSDK sdk = new AoiSDK();
		sdk.init(app, PushHelper.getAppId(app), calls);
		// posted before the service connection gave the messenger: answered as a failed post
		sdk.postData("early".getBytes());
		assertTrue(PushHost.await(() -> calls.all.size() == 2 && calls.has("post -1 early")));

		sdk.postData("score=42".getBytes());
		assertTrue(PushHost.await(() -> calls.has("post 0 score=42")));
		assertEquals(1, PushStandIn.count("POST"));
		assertEquals(null, AppServices.waitingQueue.peek());

		// no network: NO_NETWORK comes back as a failed post
		PushHost.network(false);
		sdk.postData("offline".getBytes());
		assertTrue(PushHost.await(() -> calls.has("post -1 offline")));
		PushHost.network(true);

		// full queue: the sender holds back while the answers awaited fill waitingQueue, so sendQueue fills up
		for (int i = 0; i < 200; i++) {
			PendingMessage m = new PendingMessage();
			m.deadline = PushHelper.nextTimeout();
			(i < 100 ? AppServices.waitingQueue : AppServices.sendQueue).add(m);
		}
		sdk.postData("full".getBytes());
		assertTrue(PushHost.await(() -> calls.has("post -1 full")));
		AppServices.sendQueue.clear();
		AppServices.waitingQueue.clear();

		// no gateway address: POSTFAILD
		AoiPushSetting.deleteDNS(app);
		sdk.postData("nogateway".getBytes());
		assertTrue(PushHost.await(() -> calls.has("post -1 nogateway")));
		assertEquals(1, PushStandIn.count("POST"));
		assertEquals(6, calls.all.size());
	}
}
