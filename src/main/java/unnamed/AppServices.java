/*
 * Shared static state of the service: a send queue and a waiting-for-response queue, each with
 * capacity 100, plus the single StateManager.
 */
package unnamed;

/**
 * 服务状态中心：发送队列、待应答队列与状态机
 */
public final class AppServices {
	/**
	 * Capacity is only checked through isFull(); PendingQueue.add itself accepts messages past
	 * 100.
	 */
	public static final PendingQueue sendQueue = new PendingQueue(100);
	public static final PendingQueue waitingQueue = new PendingQueue(100);
	public static final StateManager instance = new StateManager();
}
