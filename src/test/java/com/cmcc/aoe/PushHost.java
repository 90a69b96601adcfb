package com.cmcc.aoe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cmcc.aoe.sdk.AoiCallback;
import com.sydetro.aoi.BindAoeService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import pushstub.PushStandIn;

/**
 * Test and launcher helper: hosts AoeService under Robolectric (binds go to it), points it at the
 * push stand-in and runs the services the app started.
 */
public final class PushHost {
	/** Records every callback as "name result data" (data as text). */
	public static final class Calls extends AoiCallback {
		public final List<String> all = new CopyOnWriteArrayList<String>();

		public boolean has(String call) { return all.contains(call); }
		@Override public void onInit(int state, String token) { all.add("init " + state + " " + token); }
		@Override public void onPostData(int result, byte[] data) { all.add("post " + result + " " + new String(data)); }
		@Override public void onNotifyData(int result, byte[] data) { all.add("noti " + result + " " + new String(data)); }
		@Override public void onUnregister(int result) { all.add("unregister " + result); }
		@Override public void setContext(Context context) {}
	}

	public static ServiceController<AoeService> start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		network(true);
		PushStandIn.pointAt(app);
		ServiceController<AoeService> aoe = Robolectric.buildService(AoeService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AoeService.class), aoe.get().onBind(new Intent()));
		return aoe;
	}

	/** Sets a mobile data network as a device reports it (type name and APN set), or none. */
	public static void network(boolean up) {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		ReflectionHelpers.setField(mobile, "mExtraInfo", "cmnet");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ? mobile : null);
	}

	/** The alarm set for the broadcast action, or null. */
	public static PendingIntent alarm(String action) {
		Application app = RuntimeEnvironment.getApplication();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a.operation;
			}
		}
		return null;
	}

	/** Starts BindAoeService if the app asked for it; returns whether it did. */
	public static boolean runStartedServices() {
		Intent intent;
		boolean ran = false;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (BindAoeService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(BindAoeService.class, intent).create().startCommand(0, 1);
				ran = true;
			}
		}
		return ran;
	}

	/** Runs the main looper until the condition holds (at most 30 s). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
