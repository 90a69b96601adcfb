/*
 * Receiver that, for any broadcast delivered to it, logs a warning and starts BindAoeService
 * through an explicit intent built from the receiving context.
 */
package com.sydetro.aoi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts BindAoeService when a broadcast is received.
 */
public class RebindReceiver extends BroadcastReceiver {
    
	@Override  
    public void onReceive(Context context, Intent intent) {
        Log.w("AoeDemo3 RebindReceiver", "on Receiver start BindAoeService");  
        Intent sintent = new Intent(context, BindAoeService.class);  
        context.startService(sintent);  
	}  
}
