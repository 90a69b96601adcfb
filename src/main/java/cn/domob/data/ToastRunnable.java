/*
 * Shows the stored message as a long toast using the owning VideoAd's context. It must run on a
 * Looper thread.
 */
package cn.domob.data;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final VideoAd owner;
	final String message;
	
	ToastRunnable(VideoAd videoAd, String message) {
		this.owner = videoAd;
		this.message = message;
	}
	
	@Override
	public final void run() {
		Toast.makeText(owner.context, message, Toast.LENGTH_LONG)
			.show();
	}
}
