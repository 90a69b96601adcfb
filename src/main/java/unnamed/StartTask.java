/*
 * Starts AoeService in a fixed background order: reset state, register receivers and start the
 * watchdog before the first business event, so its receivers are in place when that state is
 * delivered.
 */
package unnamed;

import android.os.AsyncTask;

import com.cmcc.aoe.AoeService;

/**
 * AoeService 启动：建状态机、注册广播、启动 watchdog，再按网络状况触发第一次检查
 */
public final class StartTask extends AsyncTask<String, Void, Void> {
	private final AoeService service;

	public StartTask(AoeService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(String... params) {
		service.resetState();
		AoeService.registerReceivers(service);
		WatchDog.start(service);
		AppServices.instance.updateBusiness(PushHelper.isNetworkAvailable(service)
				? BusinessType.NETWORK_AVAILABLE : BusinessType.NETWORK_NOT_AVAILABLE);
		return null;
	}
}
