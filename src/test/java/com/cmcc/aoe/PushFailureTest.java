package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushstub.PushStandIn;
import unnamed.AppServices;
import unnamed.BusinessType;
import unnamed.ProxyMode;
import unnamed.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class PushFailureTest {
	private final List<BusinessType> stages = Collections.synchronizedList(new ArrayList<BusinessType>());

	private int seen(BusinessType type) {
		synchronized (stages) {
			return Collections.frequency(stages, type);
		}
	}

	private boolean alarmFor(String action) {
		return PushHost.alarm(action) != null;
	}

	@Test
	public void refusedDnsRetriesThreeTimesThenSleeps_dnsErrorsQueryAgainSixTimesThenSleep_rejectedRegStoresNoTokenAndRetriesOnTimeout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String appId = PushHelper.getAppId(app);
		PushStandIn.start();
		PushStandIn.setDnsRefusing(true);
		PushStandIn.rejectApp(appId, true);
		synchronized (AppServices.instance.listeners) {
			AppServices.instance.listeners.add(s -> {
				if (s.getMode() == ProxyMode.EBusiness) stages.add(s.getBusiness());
			});
		}
		PushHost.start();
		PushInitTest.Recorder callback = new PushInitTest.Recorder();
		new AoiSDK().init(app, appId, callback);

		// each refused connect is a DNS timeout; the third one ends DNS and arms the 5-minute sleep alarm
		assertTrue(PushHost.await(() -> alarmFor("com.synolor.aoe.dns.sleep")));
		Thread.sleep(300);
		assertEquals(3, seen(BusinessType.AOI_DNS_REGING));
		assertEquals(3, seen(BusinessType.AOI_DNS_REG_TIMEOUT));
		assertEquals(0, PushStandIn.count("connect-D"));

		// the sleep alarm ends, DNS answers 503: each error is queried again, the sixth ends DNS and arms the sleep alarm again
		PushStandIn.setDnsRefusing(false);
		PushStandIn.setDnsStatus(503);
		app.getSystemService(AlarmManager.class).cancel(PushHost.alarm("com.synolor.aoe.dns.sleep"));
		app.sendBroadcast(new Intent("com.synolor.aoe.dns.sleep"));
		assertTrue(PushHost.await(() -> alarmFor("com.synolor.aoe.dns.sleep")));
		Thread.sleep(300);
		assertEquals(6, PushStandIn.count("QAOG"));
		assertEquals(6, seen(BusinessType.AOI_DNS_REG_FAILED));

		// the sleep alarm ends again: DNS answers 200 and passkey passes, the gateway refuses the app with 420
		PushStandIn.setDnsStatus(200);
		app.sendBroadcast(new Intent("com.synolor.aoe.dns.sleep"));
		assertTrue(PushHost.await(() -> callback.state == -1));
		assertNull(callback.token);
		assertNull(PushHelper.getAppStore(app).getAppInfo(appId).getToken());
		assertEquals(1, PushStandIn.count("REG"));
		assertTrue(alarmFor("com.synolor.aoe.prod.wakeupsys.allregtimeout"));

		// the unanswered-registration alarm counts a gateway timeout and registers again
		PushStandIn.rejectApp(appId, false);
		app.sendBroadcast(new Intent("com.synolor.aoe.prod.wakeupsys.allregtimeout"));
		assertTrue(PushHost.await(() -> callback.state == 0));
		assertEquals(1, seen(BusinessType.AOI_GW_REG_TIMEOUT));
		assertEquals(2, PushStandIn.count("REG"));
		assertEquals(callback.token, PushHelper.getAppStore(app).getAppInfo(appId).getToken());
	}
}
