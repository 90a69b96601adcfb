package unnamed;

/**
 * watchdog 机制监听器
 * 
 */
public interface WatchDogListener {

	//线程处理发送操作超时
	public void onSenderStalled();
	
	//线程处理心跳超时
	public void onHeartbeatStalled();
	
	//线程处理错误
	public void onWatchdogError();
}
