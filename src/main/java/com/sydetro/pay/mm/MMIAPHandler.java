/*
 * Android Handler subclass that keeps the Context given at construction.
 */
package com.sydetro.pay.mm;

import android.content.Context;
import android.os.Handler;

public class MMIAPHandler extends Handler {

	private Context context;

	public MMIAPHandler(Context context) {
		this.context = context;
	}
}
