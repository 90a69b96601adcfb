/*
 * Handles two alarm broadcasts. On the heartbeat alarm it arms a response-timeout alarm on the
 * shared AoiGwConnection and then sends ACT. An ACT response is expected to cancel that alarm
 * through the connection. On the no-card sleep alarm it asks the state machine to register with
 * the gateway again, but only when a network is available.
 */
package com.cmcc.aoe.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

import unnamed.AoiGwConnection;
import unnamed.AppServices;
import unnamed.BusinessType;
import unnamed.PushHelper;

/**
 * 心跳闹钟：发 ACT 并设应答超时闹钟（ACTRSP 取消它）；无卡休眠闹钟：重新连网关
 */
public class WakeUpSysReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AoiGwConnection gw = AoiGwConnection.instance;
		// With no gateway connection instance, the heartbeat alarm is ignored and no timeout alarm
		// is armed.
		if ("com.synolor.aoe.prod.wakeupsys".equals(intent.getAction()) && gw != null) {
			// The timeout alarm is armed before ACT is sent, so even a lost ACT or a lost response
			// still produces the timeout broadcast. Because the request code and intent are the
			// same each time, the same PendingIntent is reused, and set() replaces any alarm still
			// pending for it.
			gw.unHeartbeatIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.synolor.aoe.prod.wakeupsys.timeout"),
					PendingIntent.FLAG_IMMUTABLE);
			gw.unHeartbeatAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The interval is added to elapsedRealtime() in milliseconds. For example, 30000 fires
			// 30 s later, waking the device if needed.
			gw.unHeartbeatAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + gw.unHeartbeatInterval,
					gw.unHeartbeatIntent);
			gw.sendIfConnected(new ACT(BaseFactory.nextId()));
		} else if ("com.synolor.aoe.nocard.sleep".equals(intent.getAction()) && PushHelper.isNetworkAvailable(context)) {
			AppServices.instance.updateBusiness(BusinessType.AOI_GW_REGING);
		}
	}
}
