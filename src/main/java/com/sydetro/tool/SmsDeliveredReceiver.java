/*
 * Receives the delivery broadcast that PhoneTool.sendPaySms registers and only logs it; billing
 * results come from SmsSentReceiver instead.
 */
package com.sydetro.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SmsDeliveredReceiver extends BroadcastReceiver {
	final PhoneTool owner;

	SmsDeliveredReceiver(PhoneTool phoneTool) {
		owner = phoneTool;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d("Tool", "对方已经成功接收到短信");
	}
}
