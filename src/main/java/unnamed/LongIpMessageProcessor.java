/*
 * Handles downlink messages from the gateway connection. NOTI is passed to the target app and
 * answered by returning its response. BYE is answered directly and ends the connection. RSP is
 * matched by seq to the message in waitingQueue and then dispatched on its request type: REG
 * results are stored and sent to the apps, ACT cancels the heartbeat timeout, and POST status is
 * sent to the posting app. App delivery goes through Messenger sends, with broadcasts or TaskStore
 * as the fallback when a RemoteException occurs.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.ResultCode;

import java.util.List;

/**
 * 网关下行消息处理：REGRSP 保存 token 并通知应用，NOTI 交给应用并应答，其他应答结束对应的待应答消息
 */
public final class LongIpMessageProcessor implements MessageHandler {
	private final AoiGwConnection connection;

	public LongIpMessageProcessor(AoiGwConnection connection) {
		this.connection = connection;
	}

	@Override
	public AoiMessage handle(AoiMessage message) {
		Context context = connection.appContext;
		if (message instanceof NOTI) {
			deliver(context, (NOTI) message);
			// The NOTI is acknowledged even when delivery fails, because deliver then stores the
			// message for later.
			return message.asResponse();
		}
		if (message instanceof BYE) {
			try {
				// The BYE reply is sent before the connection is marked disconnected, so it goes
				// out on the still-open socket.
				connection.sendEncoded(message.asResponse());
			} catch (AoiException e) {
				e.printStackTrace();
			}
			connection.onSocketDisconnected(0, "BYE");
			return null;
		}
		if (!(message instanceof RSP)) {
			// Message types other than NOTI, BYE and RSP are dropped with no reply.
			return null;
		}
		RSP rsp = (RSP) message;
		// Removed for every RSP type. A seq with no match gives null, and that null is what marks
		// a REG response as the connection-time registration for all apps.
		PendingMessage pending = AppServices.waitingQueue.remove(rsp.getSeq());
		// A null appId (no pending message or no payload) means a POST response is not forwarded
		// to any app.
		String appId = pending == null || pending.payload == null ? null : pending.payload.getAppId();
		if (rsp.getRequestType() == MessageType.REG) {
			onRegResponse(context, rsp, pending);
		} else if (rsp.getRequestType() == MessageType.ACT) {
			// Cancels the timeout alarm that WakeUpSysReceiver armed before sending ACT.
			connection.cancelUnHeartbeat();
		} else if (rsp.getRequestType() == MessageType.POST && appId != null) {
			try {
				PushHelper.sendToApp(context, appId, "post", pending.payload.getContent(), rsp.getStatus());
			} catch (RemoteException e) {
				// The fallback broadcast carries the posted content but not the response status.
				PushHelper.broadcastToApp(context, appId, "post", pending.payload.getContent(), null, null, null, null);
			}
		}
		return null;
	}

	/** 无对应待应答消息的 REGRSP 是连接时发出的全体注册的应答；失败时注册超时闹钟继续，状态机按超时重试 */
	private void onRegResponse(Context context, RSP rsp, PendingMessage pending) {
		boolean success = rsp.getStatus() == ResultCode._200;
		if (pending == null) {
			if (success) {
				// The registration timeout is cancelled only on success.
				connection.cancelUnRegister();
				// A heartbeat of 0 or less keeps the stored value, and a stored 0 means the
				// default interval.
				if (rsp.getHeartbeat() > 0) {
					AoiPushSetting.updateHeartBeatTime(rsp.getHeartbeat(), context);
				}
				AoiPushSetting.updateImsi(PushHelper.getImsi(context), context);
				// Pending "reg" tasks are removed because this response already covers every app.
				DatabaseHelper.getInstance(context).removeTasks("reg");
			}
			// Every registered app gets the outcome, including on failure, in the order
			// PushDataStore returns them.
			List<AoeVersion> versions = PushDataStore.getInstance(context).getVersions();
			for (AoeVersion version : versions) {
				regResult(context, version.getAppId(), version.getPkgName(), rsp, success);
			}
			// tokens are stored first, so the sender started on this state holds back the apps' own REGs
			if (success) {
				AppServices.instance.updateBusiness(BusinessType.AOI_GW_DATA_CONNECTION_OPEN);
			}
		} else if ("uninstallApp".equals(pending.payload.getType())) {
			if (success) {
				// 撤销后忘掉 token，应用再注册时重新发 REG
				PushHelper.getAppStore(context).add(new AppInfo(pending.payload.getAppId(), pending.payload.getPkgName(), null));
			}
			try {
				PushHelper.sendToApp(context, pending.payload.getAppId(), "unregister", null, rsp.getStatus());
			} catch (RemoteException e) {
				PushHelper.broadcastToApp(context, pending.payload.getAppId(), "unregister", null, null, null, null, null);
			}
		} else {
			regResult(context, pending.payload.getAppId(), pending.payload.getPkgName(), rsp, success);
		}
	}

	private void regResult(Context context, String appId, String pkgName, RSP rsp, boolean success) {
		try {
			if (success) {
				// The token is stored before the app is told, so a later lookup already sees it.
				PushHelper.getAppStore(context).add(new AppInfo(appId, pkgName, rsp.getToken()));
				PushHelper.sendRegResult(context, appId, "reg", rsp.getToken());
			} else {
				PushHelper.sendToApp(context, appId, "reg", null, rsp.getStatus());
			}
		} catch (RemoteException e) {
			// On success the broadcast carries the token as bytes in the platform default charset;
			// on failure it carries null.
			PushHelper.broadcastToApp(context, appId, "reg", success ? rsp.getToken().getBytes() : null, null, null, null, null);
		}
	}

	/** 应用收不到时存入 TaskStore，下次注册时补发 */
	private void deliver(Context context, NOTI noti) {
		String appId = noti.getDstAppId();
		// The task id is read from the push property text and kept with the message.
		String taskId = PushTypeHandler.parseTaskId(noti.getPushProperty());
		try {
			PushHelper.sendNotiResp(context, appId, noti.getPushType(), noti.getPushProperty(), "notiResp", noti.getContent(),
					noti.getMsgId(), taskId);
		} catch (RemoteException e) {
			// Fields are copied into a DataMessage. seq and push type are stored as text so they
			// can be resent later.
			DataMessage msg = new DataMessage();
			msg.setAppId(appId);
			msg.setType("notiResp");
			msg.setContent(noti.getContent());
			msg.setMsgId(noti.getMsgId());
			msg.setTaskId(taskId);
			msg.setMsgSeq(String.valueOf(noti.getSeq()));
			msg.setExtraInfo(String.valueOf(noti.getPushType()));
			msg.setExtraInfo2(noti.getPushProperty());
			TaskStore.getInstance(context).add(msg);
		}
	}
}
