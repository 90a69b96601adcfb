/*
 * Handler of AoeService's Messenger. It turns each app message into an AoeTask with the appid and
 * a timeout from PushHelper.nextTimeout, then submits it to the service. what=1 also records the
 * app's replyTo Messenger by appId.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cmcc.aoe.AoeService;

/**
 * AoeService 收应用消息：what=1 注册（记下应用的 replyTo），what=7 上行数据
 */
public final class MessengerHandler extends Handler {
	private final AoeService service;

	public MessengerHandler(AoeService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		// If the bundle has no "appid", the task's appId is null.
		String appId = data.getString("appid");
		AoeTask task = new AoeTask();
		task.setAppId(appId);
		task.setTimeout(PushHelper.nextTimeout());
		switch (msg.what) {
		case 1:
			if (msg.replyTo != null) {
				// A later registration from the same appId replaces the stored Messenger. A
				// message without replyTo keeps the old one.
				AoeService.appMap.put(appId, msg.replyTo);
			}
			task.setType("reg");
			task.setPkgName(data.getString("pkgName"));
			break;
		case 7:
			task.setType("post");
			task.setContent(data.getByteArray("postData"));
			break;
		default:
			// Any other what value goes to the default Handler handling, and no task is submitted.
			super.handleMessage(msg);
			return;
		}
		AoeService.submitTask(service, task);
	}
}
