/*
 * Stand-in for the operator billing service behind MZPayManager. It is not the real service:
 * it charges nothing and answers every order as unpaid. Only a test's own call to answerPaid
 * makes it answer paid.
 */
package mm.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BillingService {
	public static final int INIT_OK = 100;
	public static final int INIT_FAILED = 101;
	public static final int PAID = 102;
	public static final int UNPAID = 401;

	public interface Listener {
		void onInitFinish(int code);

		void onBillingFinish(int code, String orderId);
	}

	private static final BillingService instance = new BillingService();
	private static boolean paid = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean initialized = false;

	public static BillingService getInstance() {
		return instance;
	}

	/** For tests only: makes later orders answer paid. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public void init(Context context, final String appId, final String appKey, final Listener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				initialized = context != null && appId != null && appId.length() > 0
						&& appKey != null && appKey.length() > 0;
				listener.onInitFinish(initialized ? INIT_OK : INIT_FAILED);
			}
		});
	}

	public void order(Context context, String payCode, int count, final String orderId, final Listener listener) {
		final boolean charged = initialized && paid && payCode != null && count > 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(charged ? PAID : UNPAID, orderId);
			}
		});
	}
}
