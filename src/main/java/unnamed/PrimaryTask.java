/*
 * Starts a named background thread for the given Runnable as soon as it is constructed.
 */
package unnamed;

/**
 * AoeService 持有的后台线程；stop 中断它
 */
public final class PrimaryTask {
	private final Thread thread;

	public PrimaryTask(Runnable work) {
		thread = new Thread(work, "AoePrimaryTask");
		thread.start();
	}

	public void stop() {
		// Only sets the interrupt flag. The thread ends only if the Runnable checks for
		// interruption or is blocked in an interruptible call.
		thread.interrupt();
	}
}
