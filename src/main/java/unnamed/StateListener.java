/*
 * Callback that StateManager's dispatcher thread calls with each queued SessionState copy, in
 * order.
 */
package unnamed;

public interface StateListener {
	void onStatusChanged(SessionState state);
}
