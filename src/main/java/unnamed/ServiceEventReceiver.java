/*
 * Routes two service broadcasts to static AoiSDK calls with the sdk given at construction:
 * restart-done rebinds using the intent, unbind unbinds, and any other action is ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

/**
 * AoeService 重启后重新绑定；解绑通知时解绑
 */
public final class ServiceEventReceiver extends BroadcastReceiver {
	private final AoiSDK sdk;

	public ServiceEventReceiver(AoiSDK sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.cmcc.aoe.service.ServiceRestartDone".equals(intent.getAction())) {
			AoiSDK.rebindService(sdk, intent);
		} else if ("com.cmcc.aoe.service.ServiceUnbind".equals(intent.getAction())) {
			AoiSDK.unbind(sdk);
		}
	}
}
