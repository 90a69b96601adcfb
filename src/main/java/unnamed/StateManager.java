/*
 * Holds one shared SessionState. Each update changes it under the stateHolder lock and queues a
 * copy. A single daemon thread hands the copies to a snapshot of the listeners. Locks are taken
 * stateHolder then pendingEvents, never the reverse, and listeners is locked on its own.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 保存当前业务/连接状态，每次变化把状态副本按顺序交给监听者（在分发线程上执行）
 */
public final class StateManager {
	public final List<StateListener> listeners = new ArrayList<StateListener>();
	public final LinkedList<SessionState> pendingEvents = new LinkedList<SessionState>();
	public final Holder stateHolder = new Holder();
	private Thread dispatcher;

	public static final class Holder {
		/**
		 * Starting state: service not run, socket disconnected with an unknown reason.
		 */
		final SessionState state = new SessionState(BusinessType.AOE_SERVICE_NOT_RUNNED,
				SocketEvent.AOE_SOCK_DISCONNECTED, SocketError.AOE_SOCK_UNKNOWN, true, false, ProxyMode.EBusiness);

		/**
		 * Changes the business without queueing a copy, so listeners are not told.
		 */
		public void setState(BusinessType business) {
			state.setBusiness(business);
		}
	}

	public SessionState getState() {
		return stateHolder.state;
	}

	public int getActiveCount() {
		synchronized (listeners) {
			return listeners.size();
		}
	}

	public void updateBusiness(BusinessType business) {
		synchronized (stateHolder) {
			stateHolder.state.setBusiness(business);
			post();
		}
	}

	public void handleEvent(SocketEvent event) {
		synchronized (stateHolder) {
			stateHolder.state.setSocketState(event);
			post();
		}
	}

	/**
	 * Reason and socket state change in one locked step with a single post, so no snapshot pairs
	 * the new event with the old reason.
	 */
	public void updateSocketState(SocketEvent event, SocketError reason) {
		synchronized (stateHolder) {
			stateHolder.state.setReason(reason);
			stateHolder.state.setSocketState(event);
			post();
		}
	}

	/** 分发线程已退出时重新启动 */
	public void restartDispatcher() {
		synchronized (pendingEvents) {
			// A thread that has returned after an interrupt is dropped so a new one starts; a live
			// thread is kept.
			if (dispatcher != null && !dispatcher.isAlive()) {
				dispatcher = null;
			}
			startDispatcher();
		}
	}

	public void resetQueues() {
		// Clears only the AppServices queues; the state and pendingEvents are untouched.
		AppServices.sendQueue.clear();
		AppServices.waitingQueue.clear();
	}

	private void post() {
		synchronized (pendingEvents) {
			// A copy is queued, so later changes to the shared state don't alter what listeners
			// get for this one.
			pendingEvents.add(new SessionState(stateHolder.state));
			pendingEvents.notifyAll();
			startDispatcher();
		}
	}

	/**
	 * Called only with pendingEvents locked, so at most one dispatcher is created at a time.
	 */
	private void startDispatcher() {
		if (dispatcher == null) {
			dispatcher = new Thread("AoeStateDispatcher") {
				@Override
				public void run() {
					dispatch();
				}
			};
			dispatcher.setDaemon(true);
			dispatcher.start();
		}
	}

	private void dispatch() {
		while (true) {
			SessionState event;
			synchronized (pendingEvents) {
				while (pendingEvents.isEmpty()) {
					try {
						// An interrupt while waiting ends the thread; queued events wait for
						// restartDispatcher.
						pendingEvents.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				event = pendingEvents.removeFirst();
			}
			List<StateListener> copy;
			synchronized (listeners) {
				// Copied under the lock so callbacks run without holding it and may add or remove
				// listeners.
				copy = new ArrayList<StateListener>(listeners);
			}
			for (StateListener l : copy) {
				try {
					// One listener's exception is printed and doesn't stop delivery to the others
					// or later events.
					l.onStatusChanged(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
