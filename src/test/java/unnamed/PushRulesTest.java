/*
 * Runs under Robolectric to test the rules that push delivery relies on. The UpMsgSender thread
 * drains the static AppServices.sendQueue, dropping expired or redundant messages and keeping
 * failed ones. PushTypeHandler shows a notification only for complete display JSON. ThreadWatchdog
 * detects a stall against the shadow clock. sendQueue and waitingQueue are static and shared
 * across tests, so the sender test empties both in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.cmcc.aoe.PushHost;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the push jobs rest on: the sender's queue and deadlines, notification decoding. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
	/**
	 * Builds a queued post or reg for a fixed app id, with the deadline string stored as given. A
	 * deadline of "1" is treated as long past, and PushHelper.nextTimeout() gives one still ahead.
	 */
	private static PendingMessage pending(Context context, String type, String deadline) {
		AoeTask task = new AoeTask();
		task.setType(type);
		task.setAppId("MZRUNAPP0130");
		task.setId("7");
		task.setContent("x".getBytes());
		PendingMessage m = new PendingMessage();
		m.deadline = deadline;
		m.payload = task;
		m.message = MessageBuilder.createMessage(task, context);
		return m;
	}

	@Test
	public void senderDropsExpiredAndHeldBackMessages_keepsAFailedOneWithItsDeadline_waitsWhileAnswersFillUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The connection is never opened, so any send the sender attempts fails, and that failure
		// is logged under AoeUpMsgSender.
		UpMsgSender sender = new UpMsgSender(new AoiGwConnection(new ConnectionEvents(), app));
		sender.start();
		try {
			// past its deadline: dropped unsent
			AppServices.sendQueue.add(pending(app, "post", "1"));
			assertTrue(PushHost.await(() -> AppServices.sendQueue.peek() == null));
			// a per-app REG of an app that has a token: dropped unsent
			PushHelper.getAppStore(app).add(new AppInfo("MZRUNAPP0130", app.getPackageName(), "tok"));
			AppServices.sendQueue.add(pending(app, "reg", PushHelper.nextTimeout()));
			assertTrue(PushHost.await(() -> AppServices.sendQueue.peek() == null));
			// A failed send logs under this tag, so an empty log shows that neither message was
			// even attempted.
			assertTrue(ShadowLog.getLogsForTag("AoeUpMsgSender").isEmpty());
			assertNull(AppServices.waitingQueue.peek());

			// the send fails (no connection): it stays at the head, unparked, with its deadline unchanged
			String deadline = PushHelper.nextTimeout();
			PendingMessage post = pending(app, "post", deadline);
			AppServices.sendQueue.add(post);
			// The first log line under the tag marks the failed send attempt, and only then are
			// the queue and the deadline checked.
			assertTrue(PushHost.await(() -> !ShadowLog.getLogsForTag("AoeUpMsgSender").isEmpty()));
			assertSame(post, AppServices.sendQueue.peek());
			assertEquals(deadline, post.deadline);
			assertNull(AppServices.waitingQueue.peek());
			// The failed post would otherwise stay at the head and block the next case.
			AppServices.sendQueue.clear();

			// while the answers awaited fill waitingQueue nothing is taken, not even an expired message
			for (int i = 0; i < 100; i++) {
				AppServices.waitingQueue.add(new PendingMessage());
			}
			PendingMessage expired = pending(app, "post", "1");
			AppServices.sendQueue.add(expired);
			// 300 ms gives the running sender time to act. An expired message still at the head
			// shows that nothing was taken while waitingQueue was full.
			Thread.sleep(300);
			assertSame(expired, AppServices.sendQueue.peek());
		} finally {
			// Stops the sender thread and empties both static queues, so later tests start with
			// nothing queued.
			sender.interrupt();
			AppServices.sendQueue.clear();
			AppServices.waitingQueue.clear();
		}
	}

	@Test
	public void notificationNeedsEveryDisplayKey_type5AKnownPackage_otherTypesPostWithoutPushType() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject json = new JSONObject().put("title", "a").put("text", "b").put("logo", "c").put("isRing", true).put("url", "u");
		// Type 2 with isVibrate missing posts nothing, because every display key is required.
		PushTypeHandler.showNotification(app, 2, URLEncoder.encode(json.toString(), "UTF-8"), "m", "t", "NOAPP0000001");
		assertEquals(0, shadowOf(nm).size());
		json.put("isVibrate", false);
		// All keys are now present, but type 5 still posts nothing for an app id that is not a
		// known package.
		PushTypeHandler.showNotification(app, 5, URLEncoder.encode(json.toString(), "UTF-8"), "m", "t", "NOAPP0000001");
		assertEquals(0, shadowOf(nm).size());
		PushTypeHandler.showNotification(app, 4, URLEncoder.encode(json.toString(), "UTF-8"), "m", "t", "NOAPP0000001");
		assertEquals(1, shadowOf(nm).size());
		// Type 4 posts. Its content intent carries no pushType extra, so the default -1 comes
		// back.
		assertEquals(-1, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getIntExtra("pushType", -1));
		// the task id: "" without a property, null when the decoded property has none
		assertEquals("", PushTypeHandler.parseTaskId(null));
		assertNull(PushTypeHandler.parseTaskId(URLEncoder.encode(json.toString(), "UTF-8")));
	}

	@Test
	public void watchdogReportsAStallPastItsTimeout_timestampsOnThe24HourClock() {
		// The timeout is 1000 ms, so advancing the shadow clock by 2 s crosses it.
		ThreadWatchdog wd = new ThreadWatchdog(new Thread(), ThreadType.EAoeUpMsgSender, 1000);
		assertFalse(wd.isTimedOut());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		assertTrue(wd.isTimedOut());
		// Three in the afternoon formats as 15, so the timestamp uses the 24-hour clock.
		assertEquals("20200101150000", DateFormatHolder.timestampFormat.format(new GregorianCalendar(2020, 0, 1, 15, 0).getTime()));
	}
}
