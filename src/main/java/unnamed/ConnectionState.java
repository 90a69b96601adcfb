package unnamed;

/**
 * EDisconnected → EConnecting → EConnected, and every disconnect returns to EDisconnected.
 */
public enum ConnectionState
{
  /** 断开连接 */
  EDisconnected,
  /** 正在连接 */
  EConnecting,
  /** 已连接 */
  EConnected;
}
