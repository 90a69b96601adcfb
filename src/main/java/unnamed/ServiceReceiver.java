/*
 * Turns AoeService broadcasts into state-machine input. Each explicit action either posts to the
 * service handler, cancels a pending gateway timer and reports the timeout, or hands off to the
 * service. Any other action reaches the last branch, which reports NETWORK_AVAILABLE only when a
 * network is connected and the data connection is not already open, so an open connection is left
 * alone.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.AoeService;

/**
 * AoeService 的广播：网络变化交给 NetworkChangeHandler；休眠/重连闹钟重新检查注册；注册、心跳超时算作网关超时
 */
public final class ServiceReceiver extends BroadcastReceiver {
	private final AoeService service;

	public ServiceReceiver(AoeService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			// Message 0 to the service's handler; onReceive itself does no network work.
			service.handler.sendEmptyMessage(0);
		} else if ("com.synolor.aoe.prod.wakeupsys.allregtimeout".equals(action)) {
			AoiGwConnection gw = AoeService.getGatewayConnection(service);
			// The timeout is reported even when no gateway connection exists.
			if (gw != null) {
				gw.cancelUnRegister();
			}
			AppServices.instance.updateBusiness(BusinessType.AOI_GW_REG_TIMEOUT);
		} else if ("com.synolor.aoe.prod.wakeupsys.timeout".equals(action)) {
			AoiGwConnection gw = AoeService.getGatewayConnection(service);
			if (gw != null) {
				gw.cancelUnHeartbeat();
				// Error type -1 marks a local heartbeat timeout, apart from SocketWorker's 0 (peer
				// close) and 1 (I/O failure).
				gw.onSocketDisconnected(-1, "heartbeat timeout");
			}
		} else if ("com.synolor.aoe.sendMessage".equals(action)) {
			// A stalled send is left to the service to handle.
			service.onSenderStalled();
		} else if ("android.intent.action.TIME_TICK".equals(action)) {
			// 无定时业务
		} else if (PushHelper.isNetworkAvailable(context)
				&& AppServices.instance.getState().getBusiness() != BusinessType.AOI_GW_DATA_CONNECTION_OPEN) {
			// dns.sleep, pass.sleep, nocard.sleep.closed, sms.reconnection, package.connect, user.present.connect
			AppServices.instance.updateBusiness(BusinessType.NETWORK_AVAILABLE);
		}
	}
}
