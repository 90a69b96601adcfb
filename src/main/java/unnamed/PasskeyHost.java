/*
 * Passkey stage client. It connects with connect(host, port, true) and sends PASS with the stored
 * LID once connected. handle closes the connection, then either stores the returned PASS value and
 * reports AOI_PASSKEY_GET_SUCC, or reports AOI_PASSKEY_GET_FAILED.
 */
package unnamed;

import android.content.Context;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

/**
 * 密钥阶段：TLS（客户端证书）上发 PASS，PASSRSP 200 的 PASS 即网关负载密钥
 */
public final class PasskeyHost extends AoiSocketConnection implements MessageHandler {

	public PasskeyHost(ConnectionEvents events, Context context) {
		super(events, context);
		// Incoming messages are routed to this class's handle().
		this.messageFilter = this;
	}

	public final boolean connect(String host, int port) {
		return connect(host, port, true);
	}

	@Override
	protected void onConnected() {
		try {
			// If no LID is stored, the message carries "LID=null". A write error is only printed.
			writeMessage(new PASS("LID=" + AoiPushSetting.readLid(context), BaseFactory.nextId()), 3000);
		} catch (AoiException e) {
			e.printStackTrace();
		}
	}

	@Override
	public AoiMessage handle(AoiMessage message) {
		String pass = null;
		// A non-RSP message, a non-200 status, or a null PASS field all lead to the failure
		// branch. Unlike DnsPusher, no failure counter is kept.
		if (message instanceof RSP && ((RSP) message).getStatus() == ResultCode._200) {
			pass = ((RSP) message).getPass();
		}
		// Disconnects whatever the outcome, before the state machine is updated.
		disconnect();
		if (pass != null) {
			AoiPushSetting.updateAoiGwPasskey(pass, context);
			AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GET_SUCC);
		} else {
			AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GET_FAILED);
		}
		return null;
	}

	@Override
	protected void onDisconnected() {
	}

	@Override
	protected void registerWorkerThread() {
		// Registers the calling worker thread with the WatchDog under EAoiGwPasskeyGetter.
		WatchDog.addThread(Thread.currentThread(), ThreadType.EAoiGwPasskeyGetter);
	}
}
