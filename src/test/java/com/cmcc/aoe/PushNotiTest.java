package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcc.aoe.sdk.AoiSDK;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushstub.PushStandIn;
import unnamed.DataMessage;
import unnamed.PushHelper;
import unnamed.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class PushNotiTest {
	/** PushProperty as the gateway sends it: URL-encoded JSON. */
	static String property(int type, String title) throws Exception {
		// Every field is filled. The taskId "task"+type and the caller's title let each posted
		// notification be matched back to its push.
		JSONObject json = new JSONObject().put("title", title).put("text", "t").put("logo", "l").put("isRing", false)
				.put("isVibrate", true).put("taskId", "task" + type).put("url", "http://127.0.0.1/u")
				.put("dialogTitle", "dt").put("dialogMsg", "dm").put("loadTitle", "lt").put("leftButton", "lb").put("rightButton", "rb");
		// Encoded with URLEncoder in UTF-8, as the gateway would send the property.
		return URLEncoder.encode(json.toString(), "UTF-8");
	}

	/** The tap broadcast's extras of each posted notification, by title. */
	static Map<String, Bundle> shown() {
		// Keyed by title, so two notifications with the same title would leave only the later one
		// in the map.
		Map<String, Bundle> byTitle = new HashMap<String, Bundle>();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Reads the extras of the intent saved in each notification's contentIntent, which is
			// the intent a tap would send.
			byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent().getExtras());
		}
		return byTitle;
	}

	@Test
	public void notiIsAnsweredShownPerTypeAndDelivered_keptWhileAppUnreachableAndReplayedOnNextReg() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String appId = PushHelper.getAppId(app);
		ServiceController<AoeService> aoe = PushHost.start();
		PushHost.Calls calls = new PushHost.Calls();
		new AoiSDK().init(app, appId, calls);
		// One callback entry means the init answer has arrived.
		assertTrue(PushHost.await(() -> calls.all.size() == 1));

		for (int type : new int[] { 1, 2, 3, 5, 6 }) {
			PushStandIn.sendNoti(appId, type, property(type, "title" + type), "msg" + type, ("data" + type).getBytes());
		}
		// Waits for both the last callback and all five NOTIRSP answers, because delivery and
		// answer can finish in either order.
		assertTrue(PushHost.await(() -> calls.has("noti 0 data6") && PushStandIn.count("NOTIRSP") == 5));
		// Six entries: one init answer plus five noti callbacks.
		assertEquals(6, calls.all.size());
		Map<String, Bundle> shown = shown();
		// Four, because type 1 is delivered and answered but posts no notification.
		assertEquals(4, shown.size());
		assertNull(shown.get("title1"));
		for (int type : new int[] { 2, 3, 5, 6 }) {
			Bundle extras = shown.get("title" + type);
			assertEquals(type, extras.getInt("pushType"));
			assertEquals("msg" + type, extras.getString("msgId"));
			assertEquals("task" + type, extras.getString("taskId"));
			assertEquals(appId, extras.getString("appId"));
			// The type decides the extras: type 2 carries no url, only type 5 carries the package,
			// and only type 6 carries leftButton.
			assertEquals(type == 2 ? null : "http://127.0.0.1/u", extras.getString("url"));
			assertEquals(type == 5 ? app.getPackageName() : null, extras.getString("package"));
			assertEquals(type == 6 ? "lb" : null, extras.getString("leftButton"));
		}

		// the app is unreachable: the NOTI is answered and kept, then replayed when the app registers again
		AoeService.appMap.remove(appId);
		PushStandIn.sendNoti(appId, 2, property(2, "later"), "msg7", "kept".getBytes());
		assertTrue(PushHost.await(() -> TaskStore.getInstance(app).getByAppId(appId).size() == 1 && PushStandIn.count("NOTIRSP") == 6));
		PushHost.Calls again = new PushHost.Calls();
		new AoiSDK().init(app, appId, again);
		assertTrue(PushHost.await(() -> again.has("noti 0 kept")));
		// The init answer comes before the replayed push.
		assertTrue(again.all.get(0).startsWith("init 0 "));
		assertEquals(0, TaskStore.getInstance(app).getByAppId(appId).size());
		assertEquals("msg7", shown().get("later").getString("msgId"));
		// The REG count is still 1, so this init was answered without registering again.
		assertEquals(1, PushStandIn.count("REG"));

		// the replay takes only stored pushes; while the app is unreachable they go out as broadcasts and stay stored
		for (String type : new String[] { "notiResp", "other" }) {
			DataMessage m = new DataMessage();
			m.setAppId(appId);
			m.setType(type);
			m.setContent(type.getBytes());
			m.setExtraInfo("2");
			TaskStore.getInstance(app).add(m);
		}
		AoeService.appMap.remove(appId);
		// Marks the broadcasts already recorded, so only those sent during startCommand are read
		// below.
		int before = shadowOf(app).getBroadcastIntents().size();
		aoe.withIntent(new Intent().putExtra("flag", "packageAdd").putExtra("appId", appId)).startCommand(0, 1);
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
			sent.add(i.getStringExtra("type") + " " + new String(i.getByteArrayExtra("data")));
		}
		// The expected list is one "reg" broadcast carrying the first token, then only the
		// notiResp entry. The token comes from "init 0 <token>": split on spaces, index 2 is the
		// token.
		assertEquals("[reg " + calls.all.get(0).split(" ")[2] + ", notiResp notiResp]", sent.toString());
		// Both stored entries remain after the broadcasts.
		assertEquals(2, TaskStore.getInstance(app).getByAppId(appId).size());
	}
}
