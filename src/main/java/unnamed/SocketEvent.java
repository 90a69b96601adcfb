/*
 * Connection phases stored into SessionState by StateManager's socket-state updates.
 */
package unnamed;

public enum SocketEvent {
	AOE_SOCK_CONNETING, AOE_SOCK_CONNECTED, AOE_SOCK_DISCONNECTED;
}
