/*
 * When the SDK's binding to AoeService connects, this wraps the binder in a Messenger, stores it
 * in the SDK, and sends a registration message (what=1). The message carries the appid and the
 * package name and sets the SDK's reply Messenger as replyTo. On disconnect the stored Messenger
 * is cleared.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cmcc.aoe.sdk.AoiSDK;

/**
 * SDK 连上 AoeService 后发注册（what=1，带 replyTo）
 */
public final class AoeServiceConnection implements ServiceConnection {
	private final AoiSDK sdk;

	public AoeServiceConnection(AoiSDK sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Messenger messenger = new Messenger(service);
		// Stored before sending, so later SDK calls can use the service even if this registration
		// send fails.
		AoiSDK.setServiceMessenger(sdk, messenger);
		Bundle b = new Bundle();
		b.putString("appid", AoiSDK.getAppId(sdk));
		b.putString("pkgName", AoiSDK.getContext(sdk).getPackageName());
		Message msg = Message.obtain(null, 1);
		msg.setData(b);
		// The service keeps replyTo per appId and sends its results back through it.
		msg.replyTo = AoiSDK.getReplyMessenger(sdk);
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			// A failed send is only printed; nothing here retries the registration.
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so the SDK stops sending through a Messenger whose service has died.
		AoiSDK.setServiceMessenger(sdk, null);
	}
}
