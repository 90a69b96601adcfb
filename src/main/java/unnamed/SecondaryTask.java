/*
 * Starts the work on a named thread at construction; stop only interrupts it.
 */
package unnamed;

/**
 * AoeService 持有的后台线程；stop 中断它
 */
public final class SecondaryTask {
	private final Thread thread;

	public SecondaryTask(Runnable work) {
		thread = new Thread(work, "AoeSecondaryTask");
		thread.start();
	}

	public void stop() {
		thread.interrupt();
	}
}
