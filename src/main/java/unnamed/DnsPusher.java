/*
 * DNS stage client. On connect it sends a QAOG with the stored LID. handle then reads the
 * response, closes the connection, and either saves the parsed gateway addresses with the current
 * IMSI and reports AOI_DNS_REG_SUCC, or counts a failure and reports AOI_DNS_REG_FAILED. stop()
 * aborts the connection and reports AOI_DNS_REGING.
 */
package unnamed;

import android.content.Context;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.QAOG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

/**
 * DNS 阶段：发 QAOG（ID: LID=...），QAOGRSP 200 的 AOGADDR 为 "网关ip:端口,网关ip:SSL端口"，存为 GatewayInfo
 */
public final class DnsPusher extends AoiSocketConnection implements MessageHandler {
	/** 连续失败应答次数，达到 6 次时状态机停止 DNS 并休眠 */
	public static int failCount = 0;

	public DnsPusher(ConnectionEvents events, Context context) {
		super(events, context);
		// Incoming messages are routed to this class's handle().
		this.messageFilter = this;
	}

	public final boolean connect(String host, int port) {
		// Passes false, unlike PasskeyHost, which passes true for its TLS connection.
		return connect(host, port, false);
	}

	/** 暂停本次查询：断开连接，由下一次 AOI_DNS_REGING 重新查询 */
	public final void stop() {
		abortConnection();
		AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REGING);
	}

	@Override
	protected void onConnected() {
		try {
			// If no LID is stored, the concatenation sends "LID=null".
			writeMessage(new QAOG("LID=" + AoiPushSetting.readLid(context), BaseFactory.nextId()), 3000);
		} catch (AoiException e) {
			// A failed write is only printed. No failure is reported to the state machine from
			// here.
			e.printStackTrace();
		}
	}

	@Override
	public AoiMessage handle(AoiMessage message) {
		GatewayInfo info = null;
		// Anything other than an RSP with status 200 leaves info null and counts as a failure.
		if (message instanceof RSP && ((RSP) message).getStatus() == ResultCode._200) {
			info = parseAddress(((RSP) message).getAogAddr());
		}
		// The connection is closed whatever the outcome, before the state machine is told the
		// result.
		disconnect();
		if (info != null) {
			// Records the IMSI in effect when this gateway address was obtained.
			info.imsi = PushHelper.getImsi(context);
			AoiPushSetting.updateAoiGwInfo(info, context);
			AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REG_SUCC);
		} else {
			// The counter is incremented here and not reset in this class.
			failCount++;
			AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REG_FAILED);
		}
		return null;
	}

	static GatewayInfo parseAddress(String aogAddr) {
		if (aogAddr == null) {
			return null;
		}
		String[] addresses = aogAddr.split(",");
		if (addresses.length != 2) {
			return null;
		}
		String[] plain = addresses[0].trim().split(":");
		String[] ssl = addresses[1].trim().split(":");
		if (plain.length != 2 || ssl.length != 2) {
			return null;
		}
		GatewayInfo info = new GatewayInfo();
		info.address1 = addresses[0].trim();
		info.address2 = addresses[1].trim();
		info.ip = plain[0];
		info.port = plain[1];
		info.sslPort = ssl[1];
		return info;
	}

	@Override
	protected void onDisconnected() {
	}

	@Override
	protected void registerWorkerThread() {
		// Registers the calling worker thread with the WatchDog under EAoiGwInfoGetter.
		WatchDog.addThread(Thread.currentThread(), ThreadType.EAoiGwInfoGetter);
	}
}
