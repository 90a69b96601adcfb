/*
 * Daemon loop that, every ten seconds, checks the service's active count and each entry registered
 * in WatchDog.threads. Entries whose thread ended normally are dropped, and timed-out entries are
 * logged and dropped. An entry with a recorded error first triggers the reaction chosen by its
 * ThreadType and is then dropped. A reaction either pushes a disconnected socket state into
 * AppServices.instance or calls the WatchDog listener under WatchDog.lock. A callback blocks
 * WatchDog.start on other threads until it returns.
 */
package unnamed;

import com.cmcc.aoe.util.Log;

/**
 * 此类实现watchdog机制的处理线程
 * 默认为每隔10秒扫描一次ThreadWatchdog
 */
final class WatchDogThread extends Thread {
	/** 是否在运行 */
	private boolean running;

	/** 默认为10秒扫描一次ThreadWatchdog */
	WatchDogThread() {
		running = true;
	}

	/** 停止观察线程 */
	public final void shutdown() {
		// Synchronized so that the running thread, which reads the flag under the same monitor,
		// sees the change within about a second.
		synchronized (this) {
			running = false;
		}
	}

	/** 线程处理方法 */
	@Override
	public final void run() {
		// 线程扫描设置
		int scanDelaySeconds = 10;
		boolean isRunning;
		synchronized (this) {
			isRunning = running;
		}
		// isRunning is read only once. Stopping relies on the check after each one-second sleep
		// below, which returns as soon as running is false.
		while (isRunning) {
			for (int j = 0; j < scanDelaySeconds; j++) {
				try {
					// Interrupts are swallowed, so only shutdown ends the loop.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				synchronized (this) {
					if (!running)
						return;
				}
			}

			// Any exception during a scan is swallowed, so the loop carries on with the next scan.
			try {
				// A count of zero or less reports an error on every scan, before the entries are
				// examined.
				if (AppServices.instance.getActiveCount()<=0) {
					synchronized (WatchDog.lock) {
						if (WatchDog.listener != null)
							WatchDog.listener.onWatchdogError();
					}
				}
				// 处理Vector中观察对象
				int size;
				// Size is taken once per scan and lowered with each removal. Entries added meanwhile
				// are examined on the next scan.
				synchronized (WatchDog.threads) {
					size = WatchDog.threads.size();
				}
				for (int i = 0; i < size; i++) {

					ThreadWatchdog wd = null;
					synchronized (WatchDog.threads) {
						wd = WatchDog.threads.get(i);
					}
					// 检查线程状态：正常结束的线程直接移除，因异常结束的交给下面的错误处理
					if (wd.watchedThread.getState()== java.lang.Thread.State.TERMINATED && wd.lastError == null) {
						synchronized (WatchDog.threads) {
							WatchDog.threads.remove(i);
						}
						// Stepping back keeps the element that moved into slot i from being
						// skipped. With size 3, removing slot 0 sets i back to 0 for the next pass
						// and size to 2.
						i--;
						size--;
					}else {
						if(wd.isTimedOut()){
							try{
								// A timeout by itself only logs; onWatchdogError runs only if
								// logging throws. Either way, the finally removes the entry.
								Log.i("AoeWatchDog", (new StringBuilder())
										.append("Thread tick expire: ")
										.append(wd.threadName).toString());
							}catch (Exception e) {
								synchronized (WatchDog.lock) {
									if (WatchDog.listener != null)
										WatchDog.listener
												.onWatchdogError();
								}
							}finally{
								synchronized (WatchDog.threads) {
									WatchDog.threads.remove(i);
								}
								i--;
								size--;
							}
							
						}else{
							if(wd.lastError != null){
								try{
									// Each of the three gateway threads reports the same
									// disconnected state, with an IO-exception reason.
									if (wd.threadName==ThreadType.EAoiGwConnection) {
										AppServices.instance
												.updateSocketState(SocketEvent.AOE_SOCK_DISCONNECTED,SocketError.AOE_SOCK_IO_EXCEPTION);
									} else if (wd.threadName==ThreadType.EAoiGwInfoGetter) {
										AppServices.instance
												.updateSocketState(SocketEvent.AOE_SOCK_DISCONNECTED,SocketError.AOE_SOCK_IO_EXCEPTION);
									} else if (wd.threadName==ThreadType.EAoiGwPasskeyGetter) {
										AppServices.instance
												.updateSocketState(SocketEvent.AOE_SOCK_DISCONNECTED,SocketError.AOE_SOCK_IO_EXCEPTION);
									} else if (wd.threadName==ThreadType.EAoeUpMsgSender) {
										synchronized (WatchDog.lock) {
											if (WatchDog.listener != null)
												WatchDog.listener
														.onSenderStalled();
										}

									} else if (wd.threadName==ThreadType.EHeartBeater) {
										synchronized (WatchDog.lock) {
											if (WatchDog.listener != null)
												WatchDog.listener
														.onHeartbeatStalled();
										}
										
									} else if (wd.threadName==ThreadType.EStatusMachineChecker) {
										
									} else if (wd.threadName==ThreadType.ETimeOutChecker) {
										
									}
								}catch (Exception e) {
									synchronized (WatchDog.lock) {
										if (WatchDog.listener != null)
											WatchDog.listener
													.onWatchdogError();
									}
								}finally{
									synchronized (WatchDog.threads) {
										WatchDog.threads.remove(i);
									}
									i--;
									size--;
								}
								
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
