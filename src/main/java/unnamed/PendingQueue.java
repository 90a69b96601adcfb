/*
 * Synchronized FIFO list of PendingMessage. add wakes threads blocked in waitForMessage. A
 * signalled flag makes sure an add that happens while no thread is waiting is not lost. RSP
 * handling removes entries by the protocol seq.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 有界 FIFO 消息队列；add 唤醒等待的发送线程
 */
public final class PendingQueue {
	private final LinkedList<PendingMessage> items = new LinkedList<PendingMessage>();
	private final int capacity;
	/**
	 * Set by add and cleared by waitForMessage. An add made before the consumer starts waiting
	 * makes the next wait return at once.
	 */
	private boolean signalled;

	public PendingQueue(int capacity) {
		this.capacity = capacity;
	}

	public synchronized boolean isFull() {
		// add does not enforce the capacity, so callers must check isFull() before adding.
		return items.size() >= capacity;
	}

	public synchronized boolean hasApp(String appId) {
		for (PendingMessage m : items) {
			// A null appId never matches, and entries without a payload are skipped.
			if (m.payload != null && appId != null && appId.equals(m.payload.getAppId())) {
				return true;
			}
		}
		return false;
	}

	public synchronized void add(PendingMessage message) {
		items.add(message);
		signalled = true;
		notifyAll();
	}

	public synchronized PendingMessage peek() {
		return items.peek();
	}

	public synchronized void removeFirst() {
		if (!items.isEmpty()) {
			items.removeFirst();
		}
	}

	/** 取出序号为 seq 的消息，没有则返回 null */
	public synchronized PendingMessage remove(int seq) {
		for (Iterator<PendingMessage> it = items.iterator(); it.hasNext();) {
			PendingMessage m = it.next();
			// Only the first matching entry is removed. Entries without a message are skipped.
			if (m.message != null && m.message.getSeq() == seq) {
				it.remove();
				return m;
			}
		}
		return null;
	}

	public synchronized void clear() {
		items.clear();
	}

	/** 等到下一次 add；队头有未发出的消息时最多等 10 秒再重试 */
	public synchronized void waitForMessage() throws InterruptedException {
		if (!signalled) {
			// wait(0) blocks until notified when the queue is empty. Otherwise the wait lasts at
			// most 10 s so the head entry gets retried. A spurious wakeup also returns early.
			wait(items.isEmpty() ? 0 : 10000);
		}
		signalled = false;
	}
}
