package com.sydetro.tool;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sydetro.jni.GameJniTools;

//开始计费请求短信发送完毕
class SmsSentReceiver extends BroadcastReceiver {
	final PhoneTool owner;

	SmsSentReceiver(PhoneTool that) {
		owner = that;
	}

	@Override
	public final void onReceive(Context _context, Intent _intent) {
		String token = _intent.getStringExtra("pay_token");
		// Broadcasts without the current token, including a null one, are ignored.
		if (token == null || !token.equals(owner.paySmsToken))
			return;
		// The token is used up here: the other receivers, left from earlier sends, ignore this result.
		owner.paySmsToken = null;
		// RESULT_OK only means the SMS left the phone. Billing may still be pending on the server.
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			// 发送成功，但有可能等待服务后台返回结果
			GameJniTools.CallGamePayBilling(true, 0);
			break;
		default:
			// 短信发送失败
			GameJniTools.CallGamePayBilling(false, 1);
			Toast.makeText(owner.activity, "支付短信发送失败,请检查手机设置并重试", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
