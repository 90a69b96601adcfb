/*
 * Tracks one thread for WatchDog. It becomes the thread's uncaught-exception handler and keeps the
 * last error. It reports a timeout once more than timeoutMillis of uptime have passed since
 * lastActiveTime.
 */
package unnamed;

import android.os.SystemClock;

public final class ThreadWatchdog
  implements Thread.UncaughtExceptionHandler
{
  public ThreadType threadName;
  public Throwable lastError = null;
  public Thread watchedThread;
  /**
   * A value of 0 or less turns timeout checks off.
   */
  private long timeoutMillis;
  private long lastActiveTime;

  public ThreadWatchdog(Thread thread, ThreadType name, long timeout)
  {
    this.threadName = name;
    this.watchedThread = thread;
    this.watchedThread.setUncaughtExceptionHandler(this);
    this.timeoutMillis = timeout;
    this.lastActiveTime = SystemClock.uptimeMillis();
  }

  public final boolean isTimedOut()
  {
    boolean result = false;
    synchronized (this)
    {
      if (this.timeoutMillis > 0L)
      {
        long now = SystemClock.uptimeMillis();
        // If uptime is below the stored mark, the mark is reset to 0 and this check reports false.
        // With a 60000 ms timeout, a mark of 1000 and now at 62000, 61000 > 60000 gives true.
        if (now < this.lastActiveTime)
          this.lastActiveTime = 0L;
        else if (now - this.lastActiveTime > this.timeoutMillis)
          result = true;
      }
    }
    return result;
  }

  public final void uncaughtException(Thread thread, Throwable ex)
  {
    // Only stores the error; nothing else is done with it here.
    this.lastError = ex;
  }
}
