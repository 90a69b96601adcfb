/*
 * Reasons stored with a socket state change through StateManager.updateSocketState.
 */
package unnamed;

/**
 * 断开原因；AOE_SOCK_ABORTED 为本地主动中止，状态机不处理
 */
public enum SocketError {
	AOE_SOCK_UNKNOWN, AOE_SOCK_TIMEOUT, AOE_SOCK_IO_EXCEPTION, AOE_SOCK_MINUS_ONE_EXCEPTION, AOE_SOCK_ABORTED;
}
