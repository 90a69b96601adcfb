package unnamed;

import java.util.Vector;

/**
 * 此类为watchdog机制类
 */
public final class WatchDog {
	/**
	 * Vector guarded by its own monitor. WatchDogThread locks the same object while reading
	 * and removing.
	 */
	static Vector<ThreadWatchdog> threads = new Vector<ThreadWatchdog>();
	static WatchDogListener listener;
	static Object lock = new Object();
	private static WatchDogThread watchThread = null;

	/**
	 * 往watchdog机制增加处理线程观察对象
	 */
	public static ThreadWatchdog addThread(Thread watch,
			ThreadType threadName) {
		ThreadWatchdog wd;
		synchronized (threads) {
			wd = new ThreadWatchdog(watch, threadName, -1L);
			threads.add(wd);
		}
		return wd;
	}

	/**
	 *启动watchdog机制
	 */
	public static void start(WatchDogListener newListener) {
		// Replaces any running watcher. The old one exits within about a second, at its next
		// running check.
		synchronized (lock) {
			listener = newListener;
			if (watchThread != null) {
				watchThread.shutdown();
			}

			watchThread = new WatchDogThread();
			watchThread.setDaemon(true);
			watchThread.start();
		}
	}

}
