/*
 * Holds a session's business type, socket event, socket error, activity and readiness flags and a
 * proxy mode. Every accessor is synchronized on the instance. No public setter changes the mode:
 * setBusiness switches it to EBusiness and setSocketState to ESocket, so it shows which of the two
 * was updated last. The copy constructor snapshots all six fields.
 */
package unnamed;

/**
 * gegw sdk session状态类
 *
 */

public final class SessionState {
	/** class member fields */
	private SocketEvent socketState;
	private boolean isActive;
	
	private ProxyMode mode;
	private boolean isReady;
	private BusinessType business;
	private SocketError reason;

	public SessionState(BusinessType business,SocketEvent socketState, SocketError reason, boolean isActive, boolean isReady,ProxyMode mode) {
		this.business = business;
		this.socketState = socketState;
		this.reason = reason;
		this.isActive = true;
		this.isReady = false;
		this.mode = mode;
	}

	public SessionState(SessionState origin) {
		this.business = origin.business;
		this.socketState = origin.socketState;
		this.reason = origin.reason;
		this.isActive = origin.isActive;
		this.isReady = origin.isReady;
		this.mode = origin.mode;
	}

	/**
	 * Private, so the mode changes only as a side effect of setBusiness or setSocketState.
	 */
	private synchronized void setMode(final ProxyMode changeTo) {
		this.mode = changeTo;
	}

	public final synchronized ProxyMode getMode() {
		return this.mode;
	}
	
	public final synchronized void setBusiness(BusinessType business) {
		this.business = business;
		setMode(ProxyMode.EBusiness);
	}

	public final synchronized void setReason(SocketError reason) {
		this.reason = reason;
	}

	public final synchronized void setSocketState(SocketEvent socketState) {
		this.socketState = socketState;
		setMode(ProxyMode.ESocket);
	}

	public final synchronized BusinessType getBusiness() {
		return this.business;
	}

	public final synchronized SocketEvent getSocketState() {
		return this.socketState;
	}

	public final synchronized SocketError getReason() {
		return this.reason;
	}

	/**
	 * No method here marks the session active again after this call.
	 */
	public final synchronized void deactivate() {
		this.isActive = false;
	}

	public final synchronized void clearReady() {
		this.isReady = false;
	}


}
