/*
 * Translates socket connect and disconnect events into calls on the shared StateManager, turning
 * numeric disconnect codes into SocketError values.
 */
package unnamed;

/**
 * 连接事件转给状态机。断开码：1 主动中止，2 对端关闭，3 连接失败，4 读写错误，7 协议或其他异常
 */
public final class ConnectionEvents {
	public void notifySocketConnected() {
		// A connect event carries no error, so AOE_SOCK_UNKNOWN is passed as the reason.
		AppServices.instance.updateSocketState(SocketEvent.AOE_SOCK_CONNECTED, SocketError.AOE_SOCK_UNKNOWN);
	}

	public void notifySocketDisconnected(int code) {
		SocketError reason;
		// For example, code 3 maps to AOE_SOCK_TIMEOUT. Code 7, 0 and any other unlisted value all
		// map to AOE_SOCK_UNKNOWN.
		switch (code) {
		case 1:
			reason = SocketError.AOE_SOCK_ABORTED;
			break;
		case 2:
			reason = SocketError.AOE_SOCK_MINUS_ONE_EXCEPTION;
			break;
		case 3:
			reason = SocketError.AOE_SOCK_TIMEOUT;
			break;
		case 4:
			reason = SocketError.AOE_SOCK_IO_EXCEPTION;
			break;
		default:
			reason = SocketError.AOE_SOCK_UNKNOWN;
			break;
		}
		AppServices.instance.updateSocketState(SocketEvent.AOE_SOCK_DISCONNECTED, reason);
	}
}
